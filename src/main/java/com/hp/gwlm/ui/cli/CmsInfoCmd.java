/*
 * Implements the cmsinfo command, which prints a table of statistics for each cache. The
 * constructor parses --help, --all and --cache and requires exactly one of --all or --cache unless
 * --help is given. execute then prints help or calls displayCacheInfo. That method fetches
 * snapshots from a StatisticsManager, sorts them and prints them through the inner CacheTable row
 * printer.
 */
package com.hp.gwlm.ui.cli;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.StatisticsManager;
import com.hp.gwlm.storage.StatisticsManagerFactory;
import com.hp.gwlm.storage.StorageException;
import com.hp.gwlm.storage.utils.StatisticsSnapshot;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.rmi.RemoteException;
import java.util.Arrays;

/**
  * Implementation of the cms info command.
  */
class CmsInfoCmd implements Cmd {

    private boolean flagHelp;   // true iff help option specified
    /**
     * At most one of flagAll and flagCache is true after a successful parse; the constructor
     * rejects both and rejects neither.
     */
    private boolean flagAll;
    private boolean flagCache;

    private static final String CMDNAME = "cmsinfo";
    private static final String SYNTAX = "cmsinfo {--cache | --all}";

    static final String USAGEMSG = Utils.getMessageText(
        MessageKey.CLI_USAGE, new Object[] {SYNTAX} );
    private static final String HELPMSG =
        USAGEMSG +
        NL + NL + "  --cache                " +
            Utils.getMessageText(MessageKey.CLI_HELP_CMSINFO_CACHE);

  
    /**
     * @param argv command-line arguments.
     */
    public CmsInfoCmd(String argv[]) throws GwlmException {

        boolean error = false;

        // list of possible long options
        final int optHelp = 'h';
        // The long-only options use codes 1 and 2, which cannot collide with the 'h' code used for
        // --help.
        final int optAll  = 1;
        final int optCache = 2;
        LongOpt[] longopts = new LongOpt[] {
            new LongOpt("help", LongOpt.NO_ARGUMENT, null, optHelp ),
            new LongOpt("all", LongOpt.NO_ARGUMENT, null, optAll ),
            new LongOpt("cache",  LongOpt.NO_ARGUMENT, null, optCache )
        };

        // parse the command line
        Getopt getopt = new Getopt(CMDNAME, argv, "h", longopts);
        int c;
        while ((c = getopt.getopt()) != -1) {
            switch(c) {
                case optHelp:
                    flagHelp = true;
                    break;
                case optAll:
                    flagAll = true;
                    break;
                case optCache:
                    flagCache = true;
                    break;
                default:
                    error = true;
                    break;
            }
        }

        // These checks make the two options mutually exclusive and one of them required, so
        // "cmsinfo --all --cache" and a bare "cmsinfo" are both usage errors.
        if(flagAll && flagCache ) {
            error = true;
        }
        if(!flagAll && !flagCache ) {
            error = true;
        }
        // Anything left beyond one argument after the last parsed option index is a stray operand
        // and makes the command fail.
        int remaining = argv.length - ( getopt.getOptind() + 1 );
        if( remaining != 0 ) {
            error = true;
        }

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

    /**
     * Execute the command
     */
    public void execute() {

        if( flagHelp ) {
            // print the help message
            System.out.println(HELPMSG);
            return;
        }

        // Both flags lead to the same cache display, and because the constructor allows only one
        // of them, displayCacheInfo runs only once per execution.
        if(flagAll){
            displayCacheInfo();
        }
        
        if(flagCache){
            displayCacheInfo();
        }
    }

    private void displayCacheInfo(){
    		try{
    			// A new manager is created on each call, and its getCacheStatistics call may throw
    			// StorageException or RemoteException.
    			StatisticsManager manager = StatisticsManagerFactory.create();
    			StatisticsSnapshot[] stats = manager.getCacheStatistics();
    			CacheTable table = new CacheTable();
    			// The header and rule lines are printed only when there is at least one snapshot,
    			// so an empty result prints nothing at all.
    			if(stats.length > 0){
    				table.header();    				
    			}
    			/* sort the caches */
    			Arrays.sort(stats);
    			// Rows come out in the order set by Arrays.sort above, which uses the natural
    			// ordering of StatisticsSnapshot, so the snapshots must be mutually Comparable.
    			for(int i=0; i<stats.length; i++){
    				table.item(stats[i]);
    			}
    		} catch(StorageException e){
    			// Storage and remote failures only print a stack trace; execute still returns
    			// normally to its caller.
    			e.printStackTrace();
    		} catch(RemoteException e){
    			e.printStackTrace();
    		}
    	}
    
    /**
     * Row printer for cache information.
     */
    private class CacheTable {

        /**
         * One 40-character rule is shared by all four columns of the separator line under the
         * labels.
         */
        private final String rule = "________________________________________";
        private final String[] rules = {rule, rule, rule, rule};
        private final String[] labels = {"Cache Name", "Size",
                "Compression %", "Cache Hit %"};
        /**
         * The num pattern has no decimals and is used for the entry count; pct is used for the two
         * percentage columns.
         */
        private final String num = "0";
        private final String pct = "0.00 '%'";

        
        void item(StatisticsSnapshot stats) {

            String[] data = new String[4];

            data[0] = stats.getName();
            data[1] = TblUtil.formatDecimal(num, stats.getNumEntry());
            // The ratios are scaled by 100 before formatting; for example, a compression ratio of
            // 0.875 is passed as 87.5.
            data[2] = TblUtil.formatDecimal(pct, stats.getCompRatio()*100.0);
            data[3] = TblUtil.formatDecimal(pct, stats.getHitRatio()*100.0);
            row(data);
        }

        void header() {
            row(labels);
            row(rules);
        }
        
        /**
         * The cache name is padded to 35 characters, and the three numeric fields are justified to
         * 7, 15 and 15 characters, each separated by two spaces.
         */
        private void row(String[] field) {
            // The assertion is checked only when assertions are enabled; header and item always
            // pass exactly four fields.
            assert field.length == 4;
            StringBuffer buff = new StringBuffer();
            buff.append(TblUtil.pad(field[0], 35));
            buff.append("  ");
            buff.append(TblUtil.justify(field[1],  7));
            buff.append("  ");
            buff.append(TblUtil.justify(field[2], 15));
            buff.append("  ");
            buff.append(TblUtil.justify(field[3], 15));
            System.out.println(buff);
        }
    }
}
