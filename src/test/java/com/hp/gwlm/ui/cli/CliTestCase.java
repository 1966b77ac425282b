package com.hp.gwlm.ui.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import junit.framework.TestCase;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Utils;

/**
 * Runs gwlm command lines in the test JVM as <code>GwlmCli.main</code>
 * does, keeping what they print.
 */
public abstract class CliTestCase extends TestCase {

    /** What the last command printed on standard output. */
    protected String out;

    /** What the last command printed on standard error. */
    protected String err;

    /** Runs a command line that must succeed. */
    protected void ok(String line) {
        // A non-zero status fails the test, and the message shows the command and what it printed
        // on standard error.
        int status = run(line);
        assertEquals(line + ": " + err, 0, status);
    }

    /** A message of the catalog with at most one argument, as a printed line. */
    protected static String message(MessageKey key, String arg) {
        // A null argument passes no argument array, so the message is for keys that take no
        // argument.
        return Utils.getMessageText(key, arg == null ? null : new Object[] { arg }) + Cmd.NL;
    }

    /** Thrown in place of the JVM's exit while a command runs. */
    private static class Exit extends Error {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /**
     * Runs a command line as <code>GwlmCli.main</code> does, keeping what it
     * prints in out and err; its exits are turned into {@link Exit}.
     * @return the exit status
     */
    protected int run(String line) {
        PrintStream sysOut = System.out;
        PrintStream sysErr = System.err;
        SecurityManager sm = System.getSecurityManager();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // System.exit from the command would end the test JVM. This manager turns it into Exit,
        // and the empty checkPermission overrides let every other action through, including the
        // stream swaps and putting the old manager back.
        System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission p) {
                }

                public void checkPermission(Permission p, Object context) {
                }

                public void checkExit(int status) {
                    throw new Exit(status);
                }
            });
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        // This stays 1 when parseCmd neither returns CMD_OK nor exits.
        int status = 1;
        try {
            GwlmCli cli = new GwlmCli(line.split(" "));
            if (cli.parseCmd() == GwlmCli.CMD_OK) {
                String msg = cli.setup();
                if (msg != null) {
                    CliUtils.errExit(MessageKey.CLI_SETUP_MSG, new Object[] { msg });
                }
                cli.execute();
                status = 0;
            }
            System.out.flush();
        } catch (Exit x) {
            status = x.status;
        } finally {
            // The restore is in finally, so an assertion error or runtime exception from the
            // command still leaves the real streams and security manager in place.
            System.setOut(sysOut);
            System.setErr(sysErr);
            System.setSecurityManager(sm);
        }
        out = o.toString();
        err = e.toString();
        return status;
    }
}
