package com.hp.gwlm.ui;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodePort;
import com.hp.gwlm.node.ProcessID;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
gwlmplace command for Global Workload Manager.

<P>The gwlmplace command moves processes into workloads on the local node.
<PRE>
Usage:  gwlmplace [--help] [--recurse] --workload=&lt;workload&gt; --pid=&lt;pid&gt; [--pid=&lt;pid&gt;]...
</PRE>
All options are specified with GNU style long-format options introduced
with a double hyphen (--).  The following options are supported:
<DL>
<DT><CODE>--help</CODE></DT>
<DD>Print out the usage message.  If --help is specified, gwlmplace will not
    do any work and will print out the usage message and exit.</DD>
<DT><CODE>--recurse</CODE></DT>
<DD>Specify whether child processes should be moved also.
    The default is that it is not specified.</DD>
<DT><CODE>--workload={workload}</CODE></DT>
<DD>The name of the destination workload for the PIDs.  Exactly one must be
    specified.</DD>
<DT><CODE>--pid={pid}</CODE></DT>
<DD>The pids of the processes to be moved.  Multiple --pid options
    can be specified, but at least one must be specified.</DD>
</DL>

@see com.hp.gwlm.ui.PlaceProc#parseArgs(String[])
@see com.hp.gwlm.node.NodeMgr
@see com.hp.gwlm.security.Security

 */
public class PlaceProc {

    // The usage message is displayed from -help and also as
    // context in error messages.
    private static final String USAGEMSG = "Usage: gwlmplace [--help] [--recurse] --workload=<workload> --pid=<PID> [...]";
    static final int UNKNOWN_ERR_CODE = 251;
    static final int INVALID_ARG_CODE = 22;
    static final int COMM_ERR_CODE = 5;
    static final int NOTBOUND_ERR_CODE = 3;
    static final int SERVER_ERR_CODE = 1;

    // These fields hold data normally read from the command line.
    private ArrayList pids2move = new ArrayList();
    private String targetWorkload = "";
    private String targetHost = "localhost";
    private boolean recurse = false;

    //---------------------------------------------------------------------
    // Accessor methods.
    //---------------------------------------------------------------------

    ArrayList getPids2Move() { return pids2move; }

    String getErrorPrefix() { return Utils.getMessageText(MessageKey.PLACEPROC_MSG_PREFIX) + " ";}

    /**
     * Retrieves the targetWorkload property.
     * @return the targetWorkload.
     */
    String getTargetWorkload() { return targetWorkload; }

    /**
     * Retrieves the recurse property.
     * @return the recurse.
     */
    boolean getRecurse() { return recurse; }

    //---------------------------------------------------------------------
    // The following method reads command line arguments.
    //
    //---------------------------------------------------------------------

    /**
     * Reads arguments from the given array into internal variables.
     *
     * @param argv  The arguments to parse.
     * @return null if no error or the formatted error message if there was an error.
     */
    String parseArgs(String argv[]) {

        LongOpt longopts[] = {
                new LongOpt("help", LongOpt.NO_ARGUMENT, null,'h'),
                new LongOpt("recurse", LongOpt.NO_ARGUMENT, null,'r'),
                new LongOpt("pid", LongOpt.REQUIRED_ARGUMENT, null,'p'),
                new LongOpt("workload", LongOpt.REQUIRED_ARGUMENT, null,'w'),
        };
        Getopt opts = new Getopt("gwlmplace", argv, ":hp:w:r", longopts);
        opts.setOpterr(false);
        int opt;
        String errormsg = null;
        while ((opt = opts.getopt()) != -1) {
            switch(opt) {
            case 'h':  // --help
                System.err.println(USAGEMSG);
                System.exit(0);  // This is a successful exit
                break;

            case 'r': recurse = true;
            break;
            case 'p': {
                String arg = opts.getOptarg();
                if (arg != null) {
                    ProcessID nextPid;
                    try {
                        nextPid = new ProcessID(arg);
                    } catch (NumberFormatException e) {
                        return Utils.getMessageText(MessageKey.PLACEPROC_PID_NAN, new Object[] {UiUtils.getMessage(e) });
                    }
                    pids2move.add(nextPid);
                } else {
                    errormsg = Utils.getMessageText(MessageKey.PLACEPROC_NO_PID_VAL);
                }
            }
            break;

            case 'w':{
                String arg = opts.getOptarg();
                if (arg != null) {
                    if (targetWorkload.equals("")) {
                        targetWorkload = arg;
                    } else {
                        errormsg = Utils.getMessageText(MessageKey.PLACEPROC_MULT_WL);

                    }
                } else {
                    errormsg = Utils.getMessageText(MessageKey.PLACEPROC_NO_WL_NAME);
                }
            }
            break;
            case ':':  // see if we were missing a required argument
            char goodflag = (char) opts.getOptopt();
            if (goodflag == 'w')
                errormsg = Utils.getMessageText(MessageKey.PLACEPROC_NO_WL_NAME);
            else if (goodflag == 'p')
                errormsg = Utils.getMessageText(MessageKey.PLACEPROC_NO_PID_VAL);
            else // don't know how we got here ...
                errormsg = Utils.getMessageText(MessageKey.PLACEPROC_UNHAND_OPT, new Object[] {new Character(goodflag)});
            return errormsg;
            case '?':  // an option that is not recognized
                char badflag = (char) opts.getOptopt();
                errormsg = Utils.getMessageText(MessageKey.PLACEPROC_ILLEGAL_OPT, new Object[] {new Character(badflag)});
                return errormsg;
            default:  // don't know how we got here ...
                char unhandflag = (char) opts.getOptopt();
                errormsg =
                Utils.getMessageText(MessageKey.PLACEPROC_UNHAND_OPT, new Object[] {new Character(unhandflag)});
                return errormsg;
            }
        }
        if (0 != (argv.length - opts.getOptind())) {
            errormsg = Utils.getMessageText(MessageKey.PLACEPROC_EXTRA_ARG);
        }
        if (targetWorkload.equals("")) {
            errormsg = Utils.getMessageText(MessageKey.PLACEPROC_NO_WL);
        }
        if (pids2move.size() < 1) {
            errormsg = Utils.getMessageText(MessageKey.PLACEPROC_NO_PID);
        }
        return errormsg;
    }

    //---------------------------------------------------------------------
    // The following method communicates with the node manager to perform the move.
    //
    //---------------------------------------------------------------------

    private void doMove() {
        try {
            NodeMgr nodeMgr = (NodeMgr) Security.lookup(targetHost,
            	"GWLMNodeManager",
            	new NodePort());

            nodeMgr.moveProcessesToWorkload(pids2move, targetWorkload, recurse );

        } catch (ConnectException e) { // Cannot connect to the node manager
            String msg = getErrorPrefix() + Utils.getMessageText(MessageKey.PLACEPROC_CONNECTION_ERR);
            System.err.println(msg);
            System.exit(COMM_ERR_CODE);
        } catch (NotBoundException e) { // Node manager not bound
            String msg = getErrorPrefix() + Utils.getMessageText(MessageKey.PLACEPROC_NOTBOUND_ERR);
            System.err.println(msg);
            System.exit(NOTBOUND_ERR_CODE);
        } catch (com.hp.gwlm.security.SecurityException e) { // Security error
            String msg;
            if (null !=  e.getLocalizedMessage()) {
                msg = getErrorPrefix() + e.getLocalizedMessage();
            } else {
                msg = getErrorPrefix() + e.toString();
            }
            System.err.println(msg);
            System.exit(SERVER_ERR_CODE);
        } catch (NodeException e) { // Error reported by the node manager
            String msg;
            if (null !=  e.getLocalizedMessage()) {
                msg = getErrorPrefix() + e.getLocalizedMessage();
            } else {
                msg = getErrorPrefix() + e.toString();
            }
            System.err.println(msg);
            System.exit(SERVER_ERR_CODE);
        } catch (Exception e) { // bullet proof the implementation in case we missed something
            String msg = getErrorPrefix() + Utils.getMessageText(MessageKey.PLACEPROC_UNKNOWN_ERR);
            String contact = Utils.getMessageText(MessageKey.REPORT_TO_GWLMFEEDBACK);
            System.err.println(msg + "(" + e + ")");
            System.err.println(contact);
            Log.severe(MessageKey.PLACEPROC_MSG_PREFIX);
            Log.severe(MessageKey.PLACEPROC_UNKNOWN_ERR);
            Log.log(java.util.logging.Level.SEVERE, e);
            Log.severe(MessageKey.REPORT_TO_GWLMFEEDBACK);
            System.exit(UNKNOWN_ERR_CODE);
        }
    }

    //---------------------------------------------------------------------
    // Command line entry point.
    //
    //---------------------------------------------------------------------

    public static void main(String []argv) {
        PlaceProc pp = new PlaceProc();
        String errMsg = pp.parseArgs(argv);
        if (null != errMsg) {
            System.err.println(pp.getErrorPrefix() + errMsg);
            System.err.println(USAGEMSG);
            System.exit(INVALID_ARG_CODE);
        }

        pp.doMove();
        System.exit(0);
    }

}
