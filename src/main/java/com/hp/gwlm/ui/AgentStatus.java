/*
 * Reports the health of the agent on the local host from the command line. main parses the
 * options, then showSelfInfo runs the work in order. It checks the platform product and reads the
 * deployed configuration file. It fetches the deployed resource domain from the CMS host under a
 * lock and asks the local node manager for node and license info. It compares the CMS and agent
 * copies of the domain and gathers node-manager and cluster-member states from every host of a
 * multi-host domain. Results pass between steps only through instance fields, so the order in
 * showSelfInfo matters. A chain of ValidationStatus checks then prints diagnoses and action hints,
 * and any link can stop the chain.
 */
package com.hp.gwlm.ui;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.cms.DeployedConfigMgr;
import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.LicenseResult;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NodeInfo;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.ClusterMemberOps;
import com.hp.gwlm.node.ClusterMemberState;
import com.hp.gwlm.node.DeployedConfigFile;
import com.hp.gwlm.node.NodeException;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrState;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.node.NodePort;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.platform.PlatformProductInf;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Used once per run: main builds it, calls parseArgs and then showSelfInfo, and the fields carry
 * each step's result to the later checks.
 */
class AgentStatus {
    /**
     * processState starts as NOT_RUNNING. It becomes RUNNING when the platform reports the product
     * running, and then UNRESPONSIVE if looking up the local node manager fails with a connect,
     * not-bound or security exception.
     */
    private static final int RUNNING = 1;
    private static final int NOT_RUNNING = 2;
    private static final int UNRESPONSIVE = 3;
    
    /** timeout used when contacting the node managers */
    private static final long TIMEOUT = 10*1000;
    /**
     * Held in milliseconds and passed to hasTimedOut on every state the checks look at. --timeout
     * gives minutes, so --timeout=5 becomes 5*60*1000 = 300000; the default is 600000.
     */
    private static long stateTimeout = 10*60*1000;
    /**
     * Replaced in the constructor by Log.getHostname(). It is used to find the local node manager
     * and the config file, in messages, and to tell the local host apart in the heartbeat check.
     */
    private String targetHost = "localhost";

    private static final String USAGEMSG = "Usage: gwlmstatus [--help] "
        + "[--verbose] [--timeout=<minutes>]";

    /** Verbose/brief level */
    private boolean verbose = false;
    
    /** For agent process state */
    private int processState = NOT_RUNNING;

    /** deployed configuration, including the cms host
     */
    private DeployedConfigFile dcf = null;

    /** error status	
     */
    private String errorMsg;
    
    /**
     * cmsRdd comes from the CMS and agentRdd from the running agent or, failing that, the deployed
     * config file; both may be null.
     */
    private ResourceDomainDescriptor  cmsRdd = null;
    private ResourceDomainDescriptor  agentRdd = null;
    
    /**
     * nodeMgrs stays null for a domain with one host or none. The checks then see null state
     * arrays and skip the per-host work.
     */
    private NodeMgr localMgr = null;
    private NodeMgrs nodeMgrs = null;
    private NodeMgrState[] nmStates = null;
    /**
     * nmStates, cmStates and exceptions are read by the same index as hostnames, one slot per host
     * of agentRdd.
     */
    private ClusterMemberState[] cmStates = null;
    private ArrayList exceptions = null;
    private String[] hostnames;
    private boolean cmsConnectError = false;
    private boolean cmsMismatch = false;

    /** Constructor. */
    public AgentStatus() {
        // A lookup failure only prints a warning on stderr; construction goes on with the name as
        // returned.
        targetHost = Log.getHostname();
	if (targetHost == "unknown") {
	    String msg = getErrorPrefix()
		+ Utils.getMessageText(MessageKey.AGENTSTATUS_HOSTNAME_ERR,
				       null);
	    System.err.println(msg);
	}
    }

    /** Parses the command line arguments.
     ** @param argv command line arguments */
    String parseArgs(String[] argv) {
	// Each long option maps to the same character as its short form, so one switch handles both.
	LongOpt longopts[] = new LongOpt[] {
		new LongOpt("help",    LongOpt.NO_ARGUMENT,       null, 'h'),
		new LongOpt("verbose", LongOpt.NO_ARGUMENT,       null, 'v'),
		new LongOpt("timeout", LongOpt.REQUIRED_ARGUMENT, null, 't'),
	};

	// The leading ':' makes getopt return ':' for a missing option argument, which lands in the
	// default case. setOpterr(false) stops getopt printing its own messages, so every error goes
	// through the message keys.
	Getopt g = new Getopt("gwlmstatus", argv, ":hvt:", longopts);
	g.setOpterr(false);
	int c;

	String errormsg = null;
	while ((c = g.getopt()) != -1) 
	    switch (c) {
	    // Help prints the usage to stderr and ends the process with status 0 at once; no status is
	    // gathered.
	    case 'h':
		System.err.println(USAGEMSG); 
		System.exit(0); 
		break;
	    case 'v':
		verbose = true;
		break;
	    // Any value that parses as a long is accepted as-is, with no range check. A non-numeric
	    // value returns the error at once.
	    case 't':
		String arg = g.getOptarg();
		if (arg != null) {
		    long t;
		    try	{
			t = Long.parseLong(arg);
		    }
		    catch (NumberFormatException nfe) {
			errormsg = Utils.getMessageText(
                            MessageKey.AGENTSTATUS_TIMEOUT_NAN, new Object[] {arg});
			return errormsg;
		    }
		    stateTimeout = t * 60 * 1000;
		} else {
		    errormsg = Utils.getMessageText(
                         MessageKey.AGENTSTATUS_NO_TIMEOUT);
		}
		break;
	    // getOptopt gives the unknown option character, which is put into the message.
	    case '?':
		char  badflag = (char)g.getOptopt();
		errormsg = Utils.getMessageText(
                    MessageKey.PLACEPROC_ILLEGAL_OPT,
                    new Object[] { new Character(badflag) });
		return errormsg;
	    default:
		char unhandflag = (char)g.getOptopt();
		errormsg = Utils.getMessageText(
                    MessageKey.PLACEPROC_UNHAND_OPT,
                    new Object[] { new Character(unhandflag) });
		return errormsg;
	    }

        // Any argument left after the options is an error. A null return means the arguments were
        // fine.
        if ((0 != (argv.length - g.getOptind()))) {
	    errormsg = Utils.getMessageText(MessageKey.PLACEPROC_EXTRA_ARG);
	}
	return errormsg;
    }

    /** create and gather the status of the supporting node managers in
     * the resource domain deployed on this host. */
    private void gatherNodeMgrs(ResourceDomainDescriptor myRdd) {
	// With no domain, or a domain of exactly one host, nodeMgrs stays null. A null host list does
	// not take the early return and is passed to NodeMgrs as it is.
	if (myRdd == null)
	    return;

	if (myRdd.getAllHosts() != null && myRdd.getAllHosts().length == 1) {
	    return;
	} else {
	    // Uses the 10-second TIMEOUT. gatherStates and NodeContactStatus later read getNodeMgrs()
	    // and getExceptions() by host index.
	    nodeMgrs = new NodeMgrs(myRdd.getAllHosts(),
				    TIMEOUT);
	}
    }
    
    /** Compare the RDD found in the CMS to the RDD found in the agent.
     ** @ivar cmsRdd rdd cached on cms.
     ** @ivar agentRdd rdd recorded in base node manager.
    */
    private boolean compareRdds(ResourceDomainDescriptor cmsRdd,
				ResourceDomainDescriptor agentRdd) {
	if (cmsRdd == null && agentRdd == null)
	    return true;

	if (cmsRdd == null && agentRdd != null ||
	    agentRdd == null && cmsRdd != null) {
	    return false;
	}

	if (cmsRdd.getID()       != agentRdd.getID() ||
	    cmsRdd.getInterval() != agentRdd.getInterval() ||
	    !Utils.nullSafeEquals(cmsRdd.getName(),agentRdd.getName()) ||
	    !Utils.nullSafeEquals(cmsRdd.getMode(),agentRdd.getMode()) ||
	    !Utils.nullSafeEquals(cmsRdd.getDescription(),
				  agentRdd.getDescription()) ||
	    !Utils.nullSafeEquals(cmsRdd.getTicapMode(),
				  agentRdd.getTicapMode())) {
	    return false;
	}

	// Containers are matched by ID, not by position. For example, CMS [id 1, id 2] against agent
	// [id 2, id 1] still matches if each pair's fields agree; the lists must also have the same
	// length.
	ContainerDescriptor[] cmsCds   = cmsRdd.getContainerDescriptors();
	ContainerDescriptor[] agentCds = agentRdd.getContainerDescriptors();

	if (cmsCds == null && agentCds == null)
	    return true;

	if (cmsCds == null && agentCds != null || 
	    agentCds == null && cmsCds != null) {
	    return false;
	}

	if (cmsCds.length != agentCds.length)
	    return false;
	
	for (int i=0; i<cmsCds.length; i++) {
	    // If the agent domain has no container with that ID, the lookup gives null and compareCds
	    // returns false.
	    if (!compareCds(cmsCds[i],
			    agentRdd.getContainerDescriptor(cmsCds[i].getID()))) {
		return false;
	    }
	}

	return true;
    }
 
    /**
     * Two nulls are equal, and one null is unequal. Otherwise the ID, managed flag, name, type,
     * host, native id, parent, minimum and maximum must all agree.
     */
    private boolean compareCds(ContainerDescriptor cd1,
			       ContainerDescriptor cd2) {

	if (cd1 == null && cd2 == null)
	    return true;

	if (cd1 == null && cd2 != null || 
	    cd2 == null && cd1 != null)
	    return false;

	// check non-string fields
	if (cd1.getID() != cd2.getID() ||
	    cd1.isManaged() != cd2.isManaged()) {
	    return false;
	}
	
	if(!Utils.nullSafeEquals(cd1.getName(),     cd2.getName()) ||
	   !Utils.nullSafeEquals(cd1.getType(),     cd2.getType()) ||
	   !Utils.nullSafeEquals(cd1.getHostName(), cd2.getHostName()) || 
	   !Utils.nullSafeEquals(cd1.getNativeId(), cd2.getNativeId()) ||
	   !Utils.nullSafeEquals(cd1.getParentId(), cd2.getParentId()) ||
	   !Utils.nullSafeEquals(cd1.getMinimum(),  cd2.getMinimum()) ||
	   !Utils.nullSafeEquals(cd1.getMaximum(),  cd2.getMaximum())) {
	    return false;
	}

	return true;
    }
    
    /**
     * Fills cmsRdd from the CMS named in the deployed config. A null host leaves cmsRdd null
     * without flagging an error, so the comparison then only matches when the agent also has no
     * domain.
     */
    private void getCmsRdd(String myCms) {
	InetAddress  lhost = null;
	try {
	    // A failure here is swallowed and lhost stays null; that value is still passed to
	    // acquireLock and getDeployedRDD.
	    lhost = InetAddress.getLocalHost();
	}
	catch (Exception e) {}

	long sid = 0;
	DeployedConfigMgr dcMgr = null;

        if (myCms == null) {
            cmsRdd = null;
            return;
        }
	
	CmsPort port = new CmsPort(Utils.getGwlmNodeProperties());
	try { 
	    // Look up the remote manager, take a lock, and read the deployed domain while holding it.
	    // Any failure logs the cause and sets cmsConnectError, leaving cmsRdd null.
	    dcMgr = (DeployedConfigMgr)
		Security.lookup(myCms, "GWLMDeployedConfigMgr", port);
	    sid = dcMgr.acquireLock(lhost);
	    // Checked only when assertions are enabled in the JVM.
	    assert(sid > 0);

	    cmsRdd = dcMgr.getDeployedRDD(sid, 0, lhost);
	}
	catch (Exception e) {
	    Log.info(MessageKey.AGENTSTATUS_MSG_PREFIX);
	    Log.info(MessageKey.AGENTSTATUS_CMSCONNECT_ERR, new Object[] {myCms});
	    Log.log(Level.INFO, e);
	    cmsConnectError = true;
	}
	finally {
	    // The lock is released only if one was acquired (sid set and manager found). A failed
	    // release is logged at fine level and does not stop the status output.
	    if (sid != 0 && dcMgr != null) {
		try {
		    dcMgr.releaseLock(sid);
		}
		catch (Exception re) {
		    Log.fine("Lock may not be released.", re);
		}
	    }
	}

    }
    
    /** Display self-related information
     ** Contact the looping NodeMgr thread.
     */
    private void showSelfInfo() {
	// Runs every step in order and leaves its results in the fields the later steps and the check
	// chain read.
	NodeInfo info = null;
	LicenseResult licInfo = null;
	PlatformProductInf  prodInfo = Platform.product();
	
	// first - verify product by asking for product info
	if (prodInfo == null) {
	    // Without product info nothing else can be checked, so it prints the error and exits with
	    // status 251.
	    String msg = getErrorPrefix()
		+ Utils.getMessageText(MessageKey.AGENTSTATUS_PLATFORM_ERR,
				       null);
	    System.err.println(msg);
	    System.exit(251);
	}

	// second - find out if we are running
	if (prodInfo.isRunning()) {
	    processState = RUNNING;
	}

	// third - find out what RDD we should be working under
	dcf = new DeployedConfigFile(targetHost);
	dcf.read();
	getCmsRdd(dcf.getCmsHost());
	
	// fourth - compare RDD from CMS to the one we've got recorded in the agent
	// contact the agent if we are running
	if (processState == RUNNING) {
	    try {
		NodePort np = new NodePort();
		localMgr = (NodeMgr) Security.lookup(targetHost, "GWLMNodeManager", np);
		info     = localMgr.getNodeInfo();
		licInfo  = localMgr.checkLicense();
	    }
	    catch (ConnectException e) {
		processState = UNRESPONSIVE;
		Log.info(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.info(MessageKey.PLACEPROC_CONNECTION_ERR);
		Log.log(Level.INFO, e);
	    }
	    catch (NotBoundException e) {
		processState = UNRESPONSIVE;
		Log.info(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.info(MessageKey.PLACEPROC_NOTBOUND_ERR);
		Log.log(Level.INFO, e);
	    }
	    catch (com.hp.gwlm.security.SecurityException e) {
		processState = UNRESPONSIVE;
		errorMsg = getErrorPrefix() + UiUtils.getMessage(e);
		Log.info(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.info(MessageKey.PLACEPROC_UNKNOWN_ERR);
		Log.log(Level.INFO, e);
	    } 
	    catch (NodeException e) {
		errorMsg = getErrorPrefix() + UiUtils.getMessage(e);
		Log.info(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.info(MessageKey.PLACEPROC_UNKNOWN_ERR);
		Log.log(Level.INFO, e);
	    }
	    catch (Exception e) {
		// catches unknown Exceptions from NodeMgr
		errorMsg = getErrorPrefix() +
		    Utils.getMessageText(MessageKey.PLACEPROC_UNKNOWN_ERR, null) +
		    UiUtils.getMessage(e) +
		    System.getProperty("line.separator") +
		    Utils.getMessageText(MessageKey.REPORT_TO_GWLMFEEDBACK, null);
		Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.severe(MessageKey.PLACEPROC_UNKNOWN_ERR);
		Log.log(Level.SEVERE, e);
		Log.severe(MessageKey.REPORT_TO_GWLMFEEDBACK);
	    }
	}
	
	// The domain the live agent reports wins over the one in the file, which is used when the
	// agent gave no info or no domain.
	if (info != null && info.getRdd() != null) {
	    agentRdd = info.getRdd();
	}
	else {
	    agentRdd = dcf.getRdd();
	}

	// Computed even when the CMS could not be reached; CmsMismatchStatus ignores it in that case.
	cmsMismatch = !compareRdds(cmsRdd, agentRdd);
	
	// gatherNodeMgrs must run before gatherStates, which reads the nodeMgrs and agentRdd set here.
	gatherNodeMgrs(agentRdd);
	gatherStates();

	// Built from the inside out: setNext returns its receiver, so this whole expression yields the
	// head of the chain. Unresponsive and not-running end the chain, so the CMS and host checks
	// run only for a running agent.
	ValidationStatus agentValidation =
	    // Base agent unresponsive
	    new UnresponsiveStatus().setNext(
		    // Base agent not running
		    new AgentNotRunningStatus().setNext(
			    // Base agent is running
			    new AgentRunningStatus().setNext(
				    // check cms connection
				    new CmsConnectStatus().setNext(
					    // check for RDD mismatch
					    new CmsMismatchStatus().setNext(
						    // report hosts that could not be contacted
						    new NodeContactStatus().setNext(
							    // check for idle hosts
							    new NodeIdleStatus().setNext(
								    // check for all hosts in fall back
								    new NodeAllFBStatus().setNext(
									    // check for mixed deployed/fallback host states
									    new NodeMixedDFBStatus().setNext(
										    // check for heartbeat loss
										    new CMLostHBStatus())))))))));

        // The product and license lines always come first, then the diagnoses, then any stored
        // errorMsg.
        displayProdInfo(prodInfo);
        displayLicInfo(prodInfo, licInfo);
	agentValidation.validate();
	displayErrorInfo();
   }

    ////////////////////////////////////////////////////////////////////
    // show general product information
    private void displayProdInfo(PlatformProductInf myProd)
    {
        String name = null;
        String bundle = null;
        String version = null;

        // If any one of the three calls fails, all three show the not-available text. Brief mode
        // prints only the name.
        try {
            name    = myProd.productName();
            bundle  = myProd.productBundle();
            version = myProd.productVersion();
        }
        catch (PlatformException pe) {
            // set all variables to this fail message
            name = bundle = version =
                    Utils.getMessageText(MessageKey.AGENTSTATUS_PRODUCT_NA, null);
        }

        System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_PRODUCT_NAME, null) +
                "\t" + name);
        if (! verbose) {
            return;
        }

        System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_PRODUCT_BUNDLE, null) +
                "\t\t" + bundle);
        System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_PRODUCT_VERSION, null) +
                "\t" + version);
    }

    ////////////////////////////////////////////////////////////////////
    // show license information

    private void displayLicInfo(PlatformProductInf myProd,
            LicenseResult myLicRes)
    {
        String name = null;
        String bundle = null;
        String version = null;

        // licInfo is null whenever the agent was not queried or the query failed, and then the
        // no-agent text is shown.
        if (myLicRes != null) {
            System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_LICENSE_STATUS, null) +
                    "\t\t" + myLicRes.getSeverity().toString() + " (" +
                    myLicRes.getMsg() + ")"); 
        }
        else {
            System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_LICENSE_STATUS, null) +
                    "\t\t" + Utils.getMessageText(MessageKey.AGENTSTATUS_NO_AGENT, null));
        }

        if (! verbose) {
            return;
        }

        // If the calls fail or any one value is null, all three lines show the trial-license text.
        try {
            bundle = myProd.licenseBundle();
            name    = myProd.licenseName();
            version  = myProd.licenseVersion();
        }
        catch (PlatformException pe) {
            // set all variables to this fail message
            name = bundle = version =
                    Utils.getMessageText(MessageKey.AGENTSTATUS_TRIAL_LICENSE, null);
        }

        if (bundle == null || name == null || version == null) {
            name = bundle = version =
                    Utils.getMessageText(MessageKey.AGENTSTATUS_TRIAL_LICENSE, null);
        }

        System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_LICENSE_NAME, null) +
                "\t" + name);
        System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_LICENSE_BUNDLE, null) +
                "\t\t" + bundle);
        System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_LICENSE_VERSION, null) +
                "\t" + version);
    }
    
    /**
     * Prints the deployed-domain line for targetHost, or a no-domain line when myRdd is null.
     */
    private void displaySRDLine(ResourceDomainDescriptor myRdd) {
	if (myRdd == null)
	    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_SRD_LABEL, null) +
		   "\t" + Utils.getMessageText(MessageKey.AGENTSTATUS_NO_SRD,
                   new Object[] { targetHost }));
	else
	    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_SRD_LABEL, null) +
		   "\t" + Utils.getMessageText(MessageKey.AGENTSTATUS_DEPLOYED_SRD,
                   new Object[] { myRdd.getName(), targetHost }));
    }
    
    /**
     * For each reachable host it asks for the node-manager state and, when a cluster member exists
     * for agentRdd, its state. A failure prints a diagnosis and stores the exception at that
     * host's index, so later checks treat the host as failed. A state read before the failure
     * stays in nmStates.
     */
    private void gatherStates() {

	if (nodeMgrs != null && nodeMgrs.getNodeMgrs() != null) {
	    NodeMgr[] nms = nodeMgrs.getNodeMgrs();
	    exceptions    = nodeMgrs.getExceptions();
	    // agentRdd is not null here, because nodeMgrs is only built from a non-null domain.
	    hostnames     = agentRdd.getAllHosts();

	    nmStates      = new NodeMgrState[nms.length];
	    cmStates      = new ClusterMemberState[nms.length];
	    
	    ClusterMemberOps cmOps;
	    for (int i=0; i<nms.length; i++) {
		if (nms[i] != null) {
		    try {
			nmStates[i] = nms[i].getNodeMgrState();

			cmOps = nms[i].getClusterMember(agentRdd);
			if (cmOps != null) {
			    cmStates[i] = cmOps.getClusterMemberState();
			}
		    } catch (Exception re) {			
			processConnectException(re, hostnames[i]);
			exceptions.set(i, re);
		    }
		} else {
		    // A host with no node manager gets null states; the fallback check counts it as down.
		    nmStates[i] = null;
		    cmStates[i] = null;
		} 
	    }
	} else {
	    // With no node managers, all three stay null and the state checks return early.
	    nmStates = null;
	    cmStates = null;
	    hostnames = null;
	}
    }

    /**
     * A connect or not-bound failure adds advice to check that the remote agent is running. Other
     * failures get the unknown-error text. Both end with the status hint for that host.
     */
    private void processConnectException(Exception e, String hostname) {
	System.out.println("");
	Log.info(MessageKey.AGENTSTATUS_MSG_PREFIX);
	if (e instanceof ConnectException || e instanceof NotBoundException) {
	    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_REMOTE_CONNECT_ERR,
                                                new Object[] { hostname }));
	    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
	    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_REMOTE_RUNNING,
                                                new Object[] { hostname }));
	    Log.info(MessageKey.AGENTSTATUS_REMOTE_CONNECT_ERR, new Object[] { hostname });
	} else {
	    // Unknown error
	    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_REMOTE_UNKNOWN_ERR,
                                                new Object[] { hostname }));
	    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
	    Log.info(MessageKey.AGENTSTATUS_REMOTE_UNKNOWN_ERR, new Object[] { hostname });
	}
	System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_REMOTE_STATUS,
                                                new Object[] { hostname }));
    }
    
    
    /**
     * The message prefix followed by a single space, used in front of every error text.
     */
    String getErrorPrefix() {
	return Utils.getMessageText(MessageKey.AGENTSTATUS_MSG_PREFIX,null)+' ';
    }
    
    private void displayErrorInfo() {
	if (errorMsg != null)
	    System.out.println(errorMsg);
    }
    
    /** Entry point: parses the command line arguments and displays
      * the agent status.
      */
    public static void main(String[] argv) {
	// Argument errors print the prefix, the message and the usage to stderr and exit with status
	// 22. Otherwise it exits with 0 once the report is printed, whatever it found.
	AgentStatus status = new AgentStatus();
	String  errMsg;

	errMsg = status.parseArgs(argv);
	if (errMsg != null) {
	    System.err.println(status.getErrorPrefix() + errMsg);
	    System.err.println(USAGEMSG);
	    System.exit(22);
	}

	status.showSelfInfo();
	System.exit(0);
    }

    /**
     * A link of the check chain. next is null on the last link, which ends the chain.
     */
    private abstract class ValidationStatus {
	protected ValidationStatus next;

	public ValidationStatus setNext(ValidationStatus myNext) {
	    next =  myNext;
	    return this;
	}

	/**
	 * The next link runs only when this link's check returned true, so a false return hides every
	 * later diagnosis.
	 */
	void validate() {
	    if (doValidate() && next != null ) {
		next.validate();
	    }
	}
	
	/** runs this check; the return value tells whether to
	 * continue the chain of checks or not
	 */
	abstract boolean doValidate();
	
    }
    
    /**
     * Stops the chain for a stopped agent. The restart advice and severe log appear only when a
     * domain is known for the host.
     */
    private class AgentNotRunningStatus extends ValidationStatus {
	boolean doValidate() {
	    if (processState == NOT_RUNNING) {
		System.out.println("");
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_PROC_STAT_LABEL,
			new Object[] { targetHost }) + "\t" +
			Utils.getMessageText(MessageKey.AGENTSTATUS_NOTRUNNING_AGENT, null));
		if (agentRdd != null) {
		    System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
		       System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_RESTART,
                                                               new Object[] { targetHost }));
		    Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		    Log.severe(MessageKey.AGENTSTATUS_NOTRUNNING_AGENT, null);
		}
		displaySRDLine(agentRdd);
		
		return false;
	    } else {
		return true;
	    }
	}
	
    }
    
    /**
     * Prints the running line and the domain line; it always continues the chain, and prints
     * nothing unless the state is RUNNING.
     */
    private class AgentRunningStatus extends ValidationStatus {
	boolean doValidate() {
	    if (processState == RUNNING) {
		System.out.println("");
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_PROC_STAT_LABEL,
			new Object[] { targetHost }) + "\t" +
			Utils.getMessageText(MessageKey.AGENTSTATUS_RUNNING_AGENT, null));

		displaySRDLine(agentRdd);
	    }
	    return true;
	}
    }
    
    /**
     * Always tells the user to restart the unresponsive agent and stops the chain.
     */
    private class UnresponsiveStatus extends ValidationStatus {
	boolean doValidate() {
	    if (processState == UNRESPONSIVE) {
		System.out.println("");
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_PROC_STAT_LABEL,
			 new Object[] { targetHost }) + "\t" +
                         Utils.getMessageText(MessageKey.AGENTSTATUS_UNRESPONSIVE_AGENT, null));
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_RESTART,
                                                        new Object[] { targetHost }));
		
		displaySRDLine(agentRdd);
		Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.severe(MessageKey.AGENTSTATUS_UNRESPONSIVE_AGENT, null);
		return false;
	    } else {
		return true;
	    }
	}
    }
    
    /**
     * Reports an unreachable CMS but lets the later checks run.
     */
    private class CmsConnectStatus extends ValidationStatus {
	boolean doValidate() {
	    if (cmsConnectError) {
		System.out.println("");
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_CMSCONNECT_ERR,
                                                        new Object[] { dcf.getCmsHost() }));
		System.out.println(
                    Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL, null));
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_CHECK_CMS,
			 new Object[] { dcf.getCmsHost() , targetHost }));
		
		Log.info(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.info(MessageKey.AGENTSTATUS_CMSCONNECT_ERR,
                         new Object[] { dcf.getCmsHost() });
	    }
	    return true;
	}
    }
    
    /**
     * Skipped after a connect error, because cmsRdd is then null and would always look unequal.
     */
    private class CmsMismatchStatus extends ValidationStatus {
	boolean doValidate() {
	    if (cmsMismatch && !cmsConnectError) {
		System.out.println("");
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_CONFIG_MISMATCH,
                                                        new Object[] { dcf.getCmsHost() }));
		System.out.println(
                    Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL, null));
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_RESTART,
                                                        new Object[] { targetHost }));
		
		Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.severe(MessageKey.AGENTSTATUS_CONFIG_MISMATCH,
			   new Object[] { dcf.getCmsHost() });
	    }
	    return true;
	}
    }
    
    /** report node managers that could not be contacted
     */
    private class NodeContactStatus extends ValidationStatus {
	/**
	 * Returning false when there are no node managers ends the chain, so a single-host domain
	 * never reaches the idle, fallback or heartbeat checks.
	 */
	boolean doValidate() {
	    if (nodeMgrs == null || nodeMgrs.getNodeMgrs() == null) {
		return false;
	    }
	    ArrayList exceptions = nodeMgrs.getExceptions();
	    String[]  hostnames  = agentRdd.getAllHosts();

	    // Reports each host whose entry in the NodeMgrs exception list is not null, using the
	    // domain's host list for the name.
	    for (int i=0; i<exceptions.size(); i++) {
		if (exceptions.get(i) != null) {
		    Exception e = (Exception) exceptions.get(i);
		    processConnectException(e, hostnames[i]);
		}
	    }
	    return true;
	}	
    }
    
    /** Check for idle host agents
     */
    private class NodeIdleStatus extends ValidationStatus {
	/** Check for node managers in the idle state	
	 */
	boolean doValidate() {
	    // Every host that has stayed idle past stateTimeout is reported. One action line follows,
	    // and the chain then stops.
	    boolean idleError = false;
	    if (nmStates == null) {
		return true;
	    }
	    for (int i=0; i<nmStates.length; i++) {
		// state 1: idle
		if (nmStates[i] != null &&
		    nmStates[i].get() == 1 &&
		    nmStates[i].hasTimedOut(stateTimeout)) {
		    System.out.println("");
		    System.out.println(
                        Utils.getMessageText(MessageKey.AGENTSTATUS_IDLE_HOST_ERR,
                                             new Object[] { hostnames[i],
                                                            agentRdd.getName() }));
		    Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		    Log.severe(MessageKey.AGENTSTATUS_IDLE_HOST_ERR,
                               new Object[] { hostnames[i], agentRdd.getName() });
		    idleError = true;
		}
	    }
	    if (idleError) {
		System.out.println("");
		System.out.println(
                    Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_IDLE_ACTION,
                                                        new Object[] { agentRdd.getName() }));
		return false;
	    }
	    return true;
	}
    }
    
    /** Check for all fall back state across the hosts in the resource domain
     */
    private class NodeAllFBStatus extends ValidationStatus {
	/** Check to see if the whole resource domain is in FB host state
	 */
	boolean doValidate() {
	    // A host counts as down when its state is null or an exception is stored for it. A host
	    // counts as non-fallback when it is deployed, or in any other non-fallback state past the
	    // timeout.
	    boolean nonFallbackNode = false;
	    boolean downNode = false;

	    if (nmStates == null) {
		return true;
	    }

	    for (int i=0; i<nmStates.length; i++) {
		if (nmStates[i] != null && exceptions.get(i) == null) {
		    // state 3: fallback, state 4: deployed
		    if (  (nmStates[i].get() != 3 &&
			   nmStates[i].hasTimedOut(stateTimeout)) ||
			  (nmStates[i].get() == 4)) {
			nonFallbackNode = true;
		    }
		} else {
		    downNode = true;
		}
	    }
	    // For example, three hosts all in state 3 give the all-fallback message. Two in state 3
	    // and one unreachable give the all-up-fallback message. Either case stops the chain.
	    if (nonFallbackNode == false && downNode == false) {
		System.out.println("");
		System.out.println(Utils.getMessageText(
                    MessageKey.AGENTSTATUS_ALL_FALLBACK,
                    new Object[] { agentRdd.getName() }));
		System.out.println("");
		System.out.println(
                    Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
		System.out.println(Utils.getMessageText(
                    MessageKey.AGENTSTATUS_RESTARTALL_ACTION,
                    new Object[] { agentRdd.getName() }));
		Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.severe(MessageKey.AGENTSTATUS_ALL_FALLBACK,
                           new Object[] { agentRdd.getName() });
		return false;
	    } else if (nonFallbackNode == false && downNode == true) {
		System.out.println("");
		System.out.println(Utils.getMessageText(
                    MessageKey.AGENTSTATUS_ALL_UP_FALLBACK,
                    new Object[] { agentRdd.getName() }));
		System.out.println("");
		System.out.println(
                    Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
		System.out.println(Utils.getMessageText(
                    MessageKey.AGENTSTATUS_START_DOWN_ACTION,
                    new Object[] { agentRdd.getName() }));
		Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.severe(MessageKey.AGENTSTATUS_ALL_UP_FALLBACK,
                           new Object[] { agentRdd.getName() });
		return false;
	    }
	    return true;
	}	
    }
    
    /** Check for mixed host states across the cluster
     */
    private class NodeMixedDFBStatus extends ValidationStatus {
	/**
	 * Reports a mix only when at least one host has been deployed and another in fallback, each
	 * past stateTimeout.
	 */
	boolean doValidate() {
	    boolean deployedState = false;
	    boolean fallbackState = false;

	    if (nmStates == null) {
		return true;
	    }

	    for (int i=0; i<nmStates.length; i++) {
		if (nmStates[i] != null) {
		    // state 3: fallback
		    if (nmStates[i].get() == 3 &&
			nmStates[i].hasTimedOut(stateTimeout)) {
			fallbackState = true;
		    }
		    // state 4: deployed
		    if (nmStates[i].get() == 4 &&
			nmStates[i].hasTimedOut(stateTimeout)) {
			deployedState = true;
		    }
		}
	    }
	    if (deployedState == true && fallbackState == true) {
		System.out.println("");
		System.out.println(
		    Utils.getMessageText(MessageKey.AGENTSTATUS_MIXED_DF,
                                         new Object[] { agentRdd.getName() }));
		System.out.println("");
		System.out.println(
                    Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
		System.out.println(Utils.getMessageText(
                    MessageKey.AGENTSTATUS_RESTARTALL_ACTION,
                    new Object[] { agentRdd.getName() }));
		Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.severe(MessageKey.AGENTSTATUS_MIXED_DF,
			   new Object[] { agentRdd.getName() });
		return false;
	    }
	    return true;
	}	
    }
    
    /** Check for heartbeat loss
     */
    private class CMLostHBStatus extends ValidationStatus {
	/** Check to see if the local agent and other agents are in
	 ** HB loss state
	 **/
	boolean doValidate() {
	    // Reports only when the local host and at least one other host have both lost heartbeat
	    // past stateTimeout. For example, the local host and one peer lost gives the message,
	    // while a peer alone gives nothing.
	    boolean localLostHB = false;
	    boolean otherLostHB = false;

	    if (cmStates == null) {
		return true;
	    }
	    
	    for (int i=0; i<cmStates.length; i++) {
		// state 3: lost heartbeat
		if (cmStates[i] != null  &&
		    cmStates[i].get() == 3 &&
		    cmStates[i].hasTimedOut(stateTimeout)) {
		    // The local host is recognised by an exact string match of targetHost against the
		    // domain's host name at the same index.
		    if (targetHost.equals(hostnames[i])) {
			localLostHB = true;
		    } else {
			otherLostHB = true;
		    }
		}
	    }
	    
	    if (localLostHB && otherLostHB) {
		System.out.println("");
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_LOST_HB,
			new Object[] { targetHost, agentRdd.getName() }));
		System.out.println("");
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_ACTION_LABEL));
		System.out.println(Utils.getMessageText(MessageKey.AGENTSTATUS_RESTARTALL_ACTION,
                                                        new Object[] { agentRdd.getName() }));
		Log.severe(MessageKey.AGENTSTATUS_MSG_PREFIX);
		Log.severe(MessageKey.AGENTSTATUS_LOST_HB,
                           new Object[] { targetHost, agentRdd.getName() });
		return false;
	    }
	    
	    return true;
	}	
    }
    
}
