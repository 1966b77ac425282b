/*
 * Implements the agentinfo command, which prints a table of host, version, SRD and CMS host for
 * node agents. The constructor parses the arguments with Getopt into flagHelp, targetHosts and
 * targetSrd. execute then picks one source of hosts: a named SRD, the listed hosts, or every
 * deployed SRD. Each set of hosts goes to showAgents, which connects through NodeMgrs, skips
 * agents older than version 2.5 with a notice, and prints one table row per agent that answered.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.NodeInfo;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.gwlm.node.Version;
import com.hp.gwlm.repository.ConfigException;
import com.hp.gwlm.repository.ConfigMediator;
import com.hp.gwlm.ui.UiUtils;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
  * Implementation of the agentinfo command.
  */
class AgentInfoCmd implements Cmd {

    private boolean flagHelp;   // true iff help option specified
    /**
     * Each --host option adds an entry here, so several hosts accumulate, while a repeated --srd
     * keeps only the last value in targetSrd.
     */
    private LinkedList targetHosts = new LinkedList();  // list of hostnames on cmd line
    private String targetSrd;   // rdd name, null means no srd given


    private static final String CMDNAME = "agentinfo";
    private static final String SYNTAX = "agentinfo [--host=<name>] [--srd=<name>]";

    /**
     * Package-visible usage text; it is printed to stderr on a parse error and also begins
     * HELPMSG.
     */
    static final String USAGEMSG = Utils.getMessageText(
        MessageKey.CLI_USAGE, new Object[] {SYNTAX} );
    private static final String HELPMSG =
        USAGEMSG +
        NL + NL + "  --host=<name>               " +
            Utils.getMessageText(MessageKey.CLI_HELP_AGENT_HOST, null) +
        NL + "  --srd=<name>                " +
            Utils.getMessageText(MessageKey.CLI_HELP_AGENT_SRD, null);

    /**
     * @param argv command-line arguments.
     */
    public AgentInfoCmd(String argv[]) throws GwlmException {

        boolean error = false;

        // list of possible long options
        final int optHelp = 'h';
        // The long-only options use codes 1 and 2, which cannot collide with the 'h' code used for
        // --help, so the switch can tell all three apart.
        final int optHost = 1;
        final int optSrd  = 2;
        LongOpt[] longopts = new LongOpt[] {
            new LongOpt("help",     LongOpt.NO_ARGUMENT, null, optHelp ),
            new LongOpt("host",     LongOpt.REQUIRED_ARGUMENT, null, optHost ),
            new LongOpt("srd",      LongOpt.REQUIRED_ARGUMENT, null, optSrd )
        };

        // parse the command line
        Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);
        int c;
        while ((c = getopt.getopt()) != -1) {
            switch(c) {
                case optHelp:
                    flagHelp = true;
                    break;
                case optHost:
                    String host = getopt.getOptarg();
                    // An empty argument such as --host= counts as a usage error instead of adding
                    // an empty host.
                    if (host == null || host.length() == 0) {
                        error = true;
                    } else {
                        targetHosts.add(host);
                    }
                    break;
                case optSrd:
                    String srd  = getopt.getOptarg();
                    if( srd == null || srd.length() == 0 ) {
                        error = true;
                    } else {
                        targetSrd = srd;
                    }
                    break;
                default:
                    error = true;
                    break;
            }
        }
        // Anything left beyond one argument after the last parsed option index is a stray operand,
        // so only a remaining count of exactly zero passes.
        int remaining = argv.length - ( getopt.getOptind() + 1 );
        if( remaining != 0 ) {
            error = true;
        }

        // When --help is given, parse errors are ignored and execute prints the full help instead.
        if( error && !flagHelp ) {
            System.err.println(USAGEMSG);
            throw new GwlmException(MessageKey.CLI_USAGE, new Object[] {SYNTAX} );
        }
    }

    /**
     * Dummy method - this command needs no setup.
     */
    public String setup() {
        // nothing to do
        return null;
    }


    // execute the command
    public void execute() {

        // Order of precedence: help first, then --srd (any --host values are ignored in that
        // case), then the listed hosts; only when neither option is given does every deployed SRD
        // get listed.
        if( flagHelp ) {
            // print the help message
            System.out.println(HELPMSG);
            return;
        }

        // there should be one of srd, host, or null string
        if( targetSrd != null ) {
            // just deal with the srd
            showSrd( targetSrd );
        } else if( targetHosts.size() != 0 ) {
            // just deal with the specified targetHosts
            showAgents( (String[]) targetHosts.toArray(new String[targetHosts.size()]) );
        } else {
            // show the agents of every deployed srd
            showAll();
        }
    }

    // go through all the srds and print out their agents
    private void showAll() {
        Map agentMap = new TreeMap();
        ResourceDomainDescriptor[] rdds;

        try {
            // Undeployed domains are skipped, and each deployed one gets its own showAgents call,
            // so the output has a separate header and table per domain.
            rdds = ConfigMediator.listRDDs();
            for( int i = 0; i < rdds.length; i++ ) {
                if( rdds[i].isDeployed() ) {
                    showAgents( rdds[i].getAllHosts() );
                }
            }
        } catch (ConfigException f) {
            CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR,
                             new Object[] {UiUtils.getMessage(f)} );
        }
    }
            
    // print out the agents of the given srd
    private void showSrd( String srd ) {
        ResourceDomainDescriptor rdd  = null;

        try {
            // A null result means no domain by that name, which is reported before any deployment
            // check or agent query.
            rdd = ConfigMediator.getRDD(srd);
            if( rdd == null ) {
                CliUtils.errExit(MessageKey.CLI_SRD_NOT_FOUND,
                                 new Object[] {srd} );
            }
            if(! rdd.isDeployed()) {
                CliUtils.errExit(MessageKey.CLI_SRD_NOT_DEPLOYED,
                                 new Object[] {srd} );
            }
            showAgents( rdd.getAllHosts() );
        } catch (ConfigException f) {
            CliUtils.errExit(MessageKey.CLI_CFG_READ_ERR,
                             new Object[] {UiUtils.getMessage(f)} );
        }
    }

    // print out the agentinfo for each of the specified agents
    private void showAgents( String[] hosts ) {
        // Slots line up with the mgrs indexes and stay null for agents that were too old or failed
        // to answer, so the printing loop below skips them.
        NodeInfo[] info = new NodeInfo[ hosts.length ];
        NodeMgrs nms;

        try {
            nms = new NodeMgrs(hosts);
            NodeMgr[] mgrs = nms.getNodeMgrs();
            // if the version is before 2.5 - let them know
            Version minVer = NodeMgr.VERSION_02_05_00;

            for( int i = 0; i < mgrs.length; i++ ) {
                // A positive compareTo means the agent is older than the minimum, for example 2.0
                // against 2.5, so only a notice naming the host is printed and no query is sent.
                if( minVer.compareTo(nms.getVersion(mgrs[i])) > 0 ) {
                    System.out.println(
                        Utils.getMessageText(MessageKey.CLI_AGENT_INFO_VER,
                                             new Object [] {nms.getHostname(mgrs[i]),
                                                            nms.getHostname(mgrs[i]),
                                                            minVer} ));
                } else {
                    try {
                        // A RemoteException from one agent is reported on stderr and the loop
                        // moves on to the next host.
                        info[i] = mgrs[i].getNodeInfo();
                    } catch (RemoteException e) {
                        System.err.println(
                            Utils.getMessageText(MessageKey.CLI_AGENT_INFO_ERR2,
                                                 new Object [] {nms.getHostname(mgrs[i]), nms.getHostname(mgrs[i])} ));
                    }
                }
            }
        } catch( Exception e ) {
            // Failures other than a per-host RemoteException, such as errors while building
            // NodeMgrs, end up here with their message.
            CliUtils.errExit(MessageKey.CLI_AGENT_INFO_ERR1,
                             new Object [] {UiUtils.getMessage(e)} );
        }
        // Only an empty host list skips the table; if every host was skipped, the header and rule
        // lines are still printed with no rows.
        if( info.length <= 0 ) {
            return;
        }
        String rule = "_____________________________________________";
        printAgentFields("Hostname", "Version", "SRD", "CMS Hostname");
        printAgentFields(rule, rule, rule, rule);
        for( int i = 0; i < info.length; i++ ) {
            if( info[i] != null ) {
                printAgentInfo(info[i]);
            }
        }
    }

    // print out the agent info in a formatted table
    private void printAgentInfo(NodeInfo info) {
        String srdName = "";
        if( info.getRdd() != null ) {
            srdName = info.getRdd().getName();
        }
        // A node without an SRD shows an empty SRD column instead of failing on the null
        // descriptor.
        printAgentFields(info.getAgentHost(), info.getVersion().toString(),
                         srdName, info.getCmsHost());
    }
    private void printAgentFields(String host, String version, String srd,
                                  String cms) {
        // Null SRD or CMS values become empty strings so that every row pads to the same column
        // layout.
        if( srd == null ) {
            srd = "";
        }
        if( cms == null ) {
            cms = "";
        }
        // The CMS column reuses the host width, giving columns of 27, 7, 15 and 27 characters
        // separated by single spaces.
        int hostwidth    = 27;
        int versionwidth =  7;
        int srdwidth     = 15;
        System.out.println( TblUtil.pad(host, hostwidth) + " " +
                            TblUtil.pad(version, versionwidth) + " " +
                            TblUtil.pad(srd, srdwidth) + " " +
                            TblUtil.pad(cms, hostwidth) );
    }

}
