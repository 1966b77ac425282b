package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.LicenseResult;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The implementation of the "license" command. See {@link com.hp.gwlm.ui.cli.Cmd} for interface details.
 */
class LicenseCmd implements Cmd {
	private boolean helpFlag = false;
	private boolean hostFlag = false;
	private List hostList = new ArrayList();
	
    private static final String CMDNAME = "license";

    private static final String SYNTAX = "license [--host=<hostname>] [...]";

    static final String USAGEMSG = Utils.getMessageText(
            MessageKey.CLI_USAGE, new Object[] { SYNTAX });

    private static final String HELPMSG = USAGEMSG + NL + NL
            + "  --host=<hostname>            "
            + Utils.getMessageText(MessageKey.CLI_HELP_LICENSE_HOST,
            		null);

    /**
     * Creates a license command parser to handle the etc command line. Uses GNU option. Throws an exception if the
     * arguments are unrecognized. Sets variable values based on presence of flags.
     * 
     * @param argv
     *            The command line.
     */
    public LicenseCmd(String[] argv) throws GwlmException {
        boolean error = false;
        final int optHost = 1;
        
        LongOpt [] longopts =
            new LongOpt []{
                new LongOpt("help",    LongOpt.NO_ARGUMENT,       null,  'h'),
                new LongOpt("host",    LongOpt.REQUIRED_ARGUMENT, null,  optHost),
            };
        
        Getopt g = new Getopt(CMDNAME, argv, "h", longopts);
        for (int c; (c = g.getopt()) != -1;)
            switch (c) {
            case 'h' :
                helpFlag = true;
                break;
            case optHost :
            	hostFlag = true;
            	if(g.getOptarg() != null) {
            		hostList.add(g.getOptarg());
            	}
                break;
            default :
                error = true;
                break;
            }

        // ensure command was removed from argV correctly
        assert argv[g.getOptind()].equals(CMDNAME);
        if (0 != argv.length - (g.getOptind() + 1))
            // don't allow trailing args
            error = true;

        if (error && !helpFlag) {
            System.err.println(USAGEMSG);
            throw new GwlmException(MessageKey.CLI_USAGE, new Object[] { SYNTAX });
        }
    }

    /**
     * Sets up for the command. Nothing to do in this case.
     * 
     * @return null
     */
    public String setup() {
        return null;
    }

    /**
     * Does the actual work of the command.
     * <p>
     * Formats and prints answer, or error message if error.
     */
    public void execute() {
        if (helpFlag) {
            System.out.println(HELPMSG);
            return;
        }
        Map licenses = null;
        if(hostFlag) {
        	licenses = getLicenses(hostList);
        } else {
        	licenses = getLicenses();
        }
        printLicenses(licenses);
    }

    /**
     * Gets the license status for the given hosts.
     * 
     * @param hosts host names to check
     * @return license map, keyed by SRD name, with values containing a second license map, 
     * 			keyed by host name, with LicenseResult values
     */
    private Map getLicenses(List hosts) {
        Map allLicenses = new TreeMap();
    	
        Iterator iter = hosts.iterator();
        while(iter.hasNext()) {
	        try {
	        	String host = Utils.getCanonicalHostName((String)iter.next());
	            NodeMgrs nodes = new NodeMgrs(new String [] {host});
	            NodeMgr [] agents = nodes.getNodeMgrs();
	            assert agents.length == 1;
	            ResourceDomainDescriptor rd =
                    ConfigMediator.findContainingRDD(host);
            String rdname;
            if (rd != null) {
                rdname = rd.getName();
            }
            else {
                rdname = "No SRD Deployed";
            }
            Map srdLicenses = null;
            if (allLicenses.containsKey(rdname)) {
                srdLicenses = (Map)allLicenses.get(rdname);
            }
            else {
                srdLicenses = new TreeMap();
                allLicenses.put(rdname, srdLicenses);
            }
            LicenseResult result = agents[0].checkLicense();
            srdLicenses.put(host, result);
	        }
	        catch (ConfigException e) {
	            CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR, new Object[] { UiUtils.getMessage(e) });
	        }
	        // some nodes might not be managed - report but continue
	        catch (GwlmException e) {
	            System.err.println(UiUtils.getMessage(e));
	        }
	        catch (ServerException e) { // thrown by NodeMgr.checkLicense()
	            System.err.println(Utils.getMessageText(
	            		MessageKey.CLI_LTU_AGENT_ERR,
	            		new Object[]{UiUtils.getMessage(e)}));
	        }
	        catch (Exception e) {
	            CliUtils.errExit(MessageKey.CLI_LTU_ERR,
	                    new Object[] { UiUtils.getMessage(e) });
	        }
        }
        
        return allLicenses;
    }

    /**
     * Gets the license status for all hosts of the deployed Shared Resource Domains in the configuration.
     */
    private Map getLicenses() {
        ResourceDomainDescriptor [] rdds = null;
        try {
            rdds = ConfigMediator.listRDDs();
        }
        catch (ConfigException e) {
            CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR, new Object[] { UiUtils.getMessage(e) });
        }

        Map allLicenses = new TreeMap();
        for (int i=0; i<rdds.length; i++) {
            // only check deployed SRDs
            if (! rdds[i].isDeployed()) {
                continue;
            }

            Map srdLicenses = new TreeMap();
        	try {
	        	NodeMgrs nms =
	        		new NodeMgrs(rdds[i].getAllHosts());
        		if (nms != null) {
        			NodeMgr [] agents = nms.getNodeMgrs();
        			for (int j=0; j<agents.length; j++) {
        				try {
        					LicenseResult lr = agents[j].checkLicense();
        					srdLicenses.put(nms.getHostname(agents[j]), lr);
        				}
        				catch (ServerException e) { // thrown by NodeMgr.checkLicense()
            	            System.err.println(Utils.getMessageText(
            	            		MessageKey.CLI_LTU_AGENT_ERR,
            	            		new Object[]{UiUtils.getMessage(e)}));
        				}
        			}
        		}
        		allLicenses.put(rdds[i].getName(), srdLicenses);
        	}
        	// some nodes might not be managed - report but continue
        	catch (GwlmException e) {
        		System.err.println(UiUtils.getMessage(e));
        	}
            catch (Exception e) {
                CliUtils.errExit(MessageKey.CLI_LTU_ERR,
                        new Object[] { UiUtils.getMessage(e) });
            }
        }

        return allLicenses;
    }
    
    /**
     * Print summary of all licensing status
     * @param licenses
     */
    private void printLicenses(Map licenses) {
    	// are there any nodes to report on?
    	if(licenses.size() == 0) {
    		CliUtils.errExit(MessageKey.CLI_LTU_NO_HOSTS,null);
    	}
    	final String rule = "_____________________________________________";
    	printLicenseLine("SRD","Host","Status","License");
    	printLicenseLine(rule,rule,rule,rule);
    	Iterator srdIter = licenses.keySet().iterator();
    	while(srdIter.hasNext()) {
    		String srdName = (String)srdIter.next();
    		Map srdLicenses = (Map)licenses.get(srdName);
       		Iterator hostIter = srdLicenses.keySet().iterator();
       		while(hostIter.hasNext()) {
       			String host = (String)hostIter.next();
       			LicenseResult result = (LicenseResult)srdLicenses.get(host);
       			printLicenseLine(srdName, UiUtils.getShortHostName(host), 
       					result.getSeverity().toString(),result.getMsg());
       		}
    	}
    }

	void printLicenseLine(String srd, String host,
			String severity, String license) {
		int srdwidth = 16;
		int hostwidth = 9;
		int severitywidth = 6;
		System.out.println(TblUtil.pad(srd, srdwidth) 
				+ " " +  TblUtil.pad(host, hostwidth)
				+ " " + TblUtil.pad(severity,severitywidth)
				+ " " + license);
	}

}
