package com.hp.gwlm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**************************************************************************
ProcUtil.java
This java class, by design, only uses native java constructs.  This is done to
promote portability as well as to keep out of the package dependency network.

Spawns external processes.  It captures all of its output (both stdout and
stderr) into buffers.
****************************************************************************/

/**
 * Spawns external processes and manages their stdout and stderr streams
 * 
 */
public class ProcUtil {
    private Process proc;
    private String[] cmdarray;

    private String collectedStdout;
    private String collectedStderr;

    // use two threads to read stdout and stderr streams to minimize chances
    // of deadlock resulting from handling either one of them first when 
    // data may exist on both

    private StreamCapture stdoutCapture = null;
    private StringBuffer outbuf = new StringBuffer();
    private StreamCapture stderrCapture = null;
    private StringBuffer errbuf = new StringBuffer();

    private final String[] envp = null;

    // -------------------------------------------------------------------------

    /**
     * Constructor with an array of tokens making up a command.  We build the
     * command one token at a time so to avoid some of the unusual quoting
     * rules used by <code>StringTokenizer</code>.  But we don't validate the
     * command line.
     * 
     * @param
     * cmd - String array of command tokens or arguments
     * @throws
     * IllegalArgumentException - command array is blank or less than 1 token
     */
    // -------------------------------------------------------------------------
    public ProcUtil(String[] cmd) {
        if (cmd.length < 1) {
            throw new IllegalArgumentException("cmd array is too small");
        }

        cmdarray = new String[cmd.length];
        System.arraycopy(cmd, 0, cmdarray, 0, cmd.length);
    }

    /**
     * Run a command and wait for it to finish.  Setup threads to drain the
     * stdout and stderr streams.  The caller can reterive the captured
     * streams with <code>getStdout()</code> and <code>getStderr()</code>.
     * @param exitStatus - exit status code from command or -1 on errors
     */
    public String run(int[] exitStatus) {
        // If spawn fails, a message is passed back in stderr
        if (spawn() != null) {
            return reap(exitStatus);
        } else {
            exitStatus[0] = -1;
            return null;
        }
    }

    /**
     * Run a command asynchronously.  To use this method, follow these steps:
     * <ol>
     * <li> Call <code>spawn</code> to begin command execution
     * <li> Send input through the returned output stream
     *       (null return indicates failure)
     * <li> Call <code>reap</code> to complete execution and retrieve results
     * </ol>
     * 
     * If spawning the process failed, <code>spawn</code> returns null and any
     * failure text can be retrieved from <code>getStderr</code>.
     * @return OutputStream - Optional handle to push data into program input
     */
    public OutputStream spawn() {
        collectedStderr = null;
        collectedStdout = null;

        // Spawn the process
        try {
            proc = Runtime.getRuntime().exec(cmdarray, envp);
        } catch (IOException e) {
            // Grab the error data
            collectedStderr = e.getMessage();
            return null;
        }

        // Start the stream capture threads
        outbuf = new StringBuffer();
        errbuf = new StringBuffer();
        stdoutCapture = new StreamCapture(proc.getInputStream(), outbuf);
        stderrCapture = new StreamCapture(proc.getErrorStream(), errbuf);
        stdoutCapture.start();
        stderrCapture.start();

        return proc.getOutputStream();
    }

    /**
     * Join prior <code>run</code> or <code>spawn</code> via getting the
     * resulting information from <code>getStdout()</code> and
     * <code>getStderr()</code>.
     * @param exitStatus - exit status code from command or -1 on errors
     */
    public String reap(int[] exitStatus) {
        if (exitStatus.length < 1) {
            throw new IllegalArgumentException("exitStatus array is too small");
        }

        // Indicate failure
        if (proc == null) {
            exitStatus[0] = -1;
            return null;
        }

        // Ensure child process pipe is flushed and closed
        // (may not be open so ignore exceptions)
        try {
            proc.getOutputStream().flush();
            proc.getOutputStream().close();
        } catch (IOException ioe) {
        }

        // Wait for the process to complete
        boolean retry = true;
        while (retry) {
            try {
                proc.waitFor();
                retry = false;
            } catch (InterruptedException e) {
                // ignore -- retry
            }
        }

        exitStatus[0] = proc.exitValue();

        // Join stream capture threads
        boolean outjoined = false, errjoined = false;
        while (!outjoined || !errjoined) {
            try {
                if (!outjoined) {
                    stdoutCapture.join();
                    outjoined = true;
                }
                if (!errjoined) {
                    stderrCapture.join();
                    errjoined = true;
                }
            } catch (InterruptedException e) {
                // ignore -- continue
            }
        }

        // Save the collected output
        collectedStdout = outbuf.toString();
        collectedStderr = errbuf.toString();

        return collectedStdout;
    }

    /**
     * Get the stdout stream returned from the program
     */
    public String getStdout() {
        return collectedStdout;
    }

    public String getStderr() {
        return collectedStderr;
    }

    /**
     * Collects output of an InputStream.  Implements a thread to perform data
     * collection from the stream by calling <code>run</code>.
     */
    private class StreamCapture extends Thread {
        private InputStream is;
        private StringBuffer sb;

        // ---------------------------------------------------------------------

        /**
         * Constructor providing the needed parameters.
         * @param
         * is - Input stream reference to be captured via a thread
         * @param
         * sb - String Bufferto store the resulting data
         */
        // ---------------------------------------------------------------------
        StreamCapture(InputStream is, StringBuffer sb) {
            this.is = is;
            this.sb = sb;
        }

        // ---------------------------------------------------------------------
        /**
         * Reads the stream into the buffer until end of stream
         */
        // ---------------------------------------------------------------------
        public void run() {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            int ch;

            try {
                while ((ch = br.read()) != -1) { // -1 indicates EOF
                    sb.append((char)ch);
                }
            } catch (IOException e) {
                // ignore
            } finally {
                try {
                    isr.close();
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
