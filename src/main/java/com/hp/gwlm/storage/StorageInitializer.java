/*
 * Runs the gwlminitconfig command, which creates, clears, drops, upgrades or reports on the
 * backend database. main parses long options, rejects any disallowed combination, then calls
 * methods on a singleton that is created on first use. Each method wraps its DAO work between
 * factory.startup and factory.shutdown. It uses the (false, true) pair for work on the data store
 * as a whole and the (true, false) pair for work on tables and rows. checkDBVersion records the
 * stored version in oldDBVersion, which dbStatus, upgrade and the --create path read afterwards,
 * so it must run before them.
 */
package com.hp.gwlm.storage;

import com.hp.gwlm.common.ContainerDescriptor;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.policy.PDFactory;
import com.hp.gwlm.storage.dao.DAOAbstractBase;
import com.hp.gwlm.storage.dao.DAOApplication;
import com.hp.gwlm.storage.dao.DAOAssociations;
import com.hp.gwlm.storage.dao.DAOContainer;
import com.hp.gwlm.storage.dao.DAODataSample;
import com.hp.gwlm.storage.dao.DAODataStore;
import com.hp.gwlm.storage.dao.DAOException;
import com.hp.gwlm.storage.dao.DAOFactory;
import com.hp.gwlm.storage.dao.DAOPolicy;
import com.hp.gwlm.storage.dao.DAOPolicyCondition;
import com.hp.gwlm.storage.dao.DAOResourceDomain;
import com.hp.gwlm.storage.dao.DAOVersion;
import com.hp.gwlm.storage.dao.DAOVisitor;
import com.hp.gwlm.storage.dao.DAOWorkload;
import com.hp.gwlm.storage.dao.DAOWorkloadApp;
import com.hp.gwlm.storage.dao.DAOWorkloadMember;
import com.hp.gwlm.storage.dao.DAOWorkloadScript;
import com.hp.gwlm.storage.dao.DAOWorkloadUser;
import com.hp.gwlm.storage.dao.Transaction;
import com.hp.gwlm.storage.utils.Cacheable;
import com.hp.gwlm.storage.utils.DBAssociations;
import com.hp.gwlm.storage.utils.DBResourceDomain;
import com.hp.gwlm.storage.utils.PropertyManager;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.Utils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.logging.Level;

/**
 * A singleton for creating, removing, or verifying the existence
 * of the backend database.
 */
public class StorageInitializer {
    
    /**
     * Created by the first getInstance call and reused afterwards, so the factory and oldDBVersion
     * carry over between the calls made from main.
     */
    private static StorageInitializer inst = null;
    
    /**
     * Obtained once in the constructor. Every operation starts it up and shuts it down around its
     * own work instead of leaving it attached between calls.
     */
    private DAOFactory factory;
    /**
     * Passed to Getopt as the program name it uses when reporting bad options.
     */
    private static final String CMD_NAME    = "gwlminitconfig";
    /**
     * Values that getopt returns for the matching long options; main switches on them, and any
     * other return value exits with status 1.
     */
    private static final int CMD_HELP       = 1;
    private static final int CMD_CREATE     = 2;
    private static final int CMD_DESTROY    = 3;
    private static final int CMD_CLOBBER    = 4;
    private static final int CMD_UPGRADE    = 5;
    private static final int CMD_BACKUP     = 6;
    private static final int CMD_RESTORE    = 7;
    private static final int CMD_DBSTATUS   = 8;

    /**
     * Exit codes for --dbstatus, returned by dbStatus and passed unchanged to System.exit. They
     * sit above the 0 and 1 that main uses for success and failure.
     */
    private static final int EXIT_DB_OLD      = 9;
    private static final int EXIT_DB_ABSENT  = 10;
    private static final int EXIT_DB_CURRENT = 11;
    private static final int EXIT_DB_FUTURE  = 12;
    
    /**
     * Stays null until checkDBVersion runs. Each reader of this field (dbStatus, upgrade and the
     * --create path) therefore depends on that call happening first.
     */
    private String oldDBVersion = null;
    private boolean statusOnly = false;     // --dbstatus: report a newer version, don't refuse it

    /**
     * Constructs a StorageInitializer.  Also creates the DAOFactory.
     * @exception StorageException
     */
    private StorageInitializer()
        throws StorageException {
        // A DAOException is wrapped here, so getInstance only throws StorageException. A failure
        // leaves inst null, and the next getInstance call tries again.
        try {
            factory = DAOFactory.getFactory(1);
        } catch (DAOException e) { throw new StorageException(e);  }
    }

    /**
     * Gets the singleton instance.  Constructs if necessary.
     * @return the singleton instance
     * @exception StorageException
     */
    public static StorageInitializer getInstance() throws StorageException {
        // Later calls return the same instance, even after one of its methods has thrown.
        if (inst == null) inst = new StorageInitializer();
        return inst;
    }

    /**
     * Creates the initial database and tables.  If the database already exists, 
     * an exception is thrown.
     * @exception StorageException
     */
    public void create() throws StorageException {
        try {
            // Database name and owner credentials come from configuration; a PropertyException is
            // wrapped as a StorageException by the catch below.
            PropertyManager props = new PropertyManager();
            String db   = props.getDBName(1);
            String user = props.getDBUser(PropertyManager.DB_GWLM);
            String pass = props.getDBPass(PropertyManager.DB_GWLM);

            // First phase: creates the database itself under the configured owner. The finally
            // detaches even when creation throws, and that DAOException still propagates to be
            // wrapped below.
            try {
                factory.startup(false, true);     // force attach to backend
                DAODataStore daoDS = factory.getDataStore();
                daoDS.create(user, pass, db);
                daoDS.close();
            } finally {
                factory.shutdown(false, true);    // detach from backend
            }

            // Second phase: now that the database exists, it reattaches in the table-level mode
            // and creates each table through its own DAO, closing each DAO right after its create.
            // If any create throws, the tables after it are skipped, and the finally still shuts
            // the factory down.
            try {
                factory.startup(true, false);
                DAODataSample daoSP = factory.getDataSample();
                daoSP.create();
                daoSP.close();

                DAOAssociations daoAS = factory.getAssociations();
                daoAS.create();
                daoAS.close();

                DAOPolicy daoPD = factory.getPolicy();
                daoPD.create();
                daoPD.close();
                
                DAOPolicyCondition daoPDCond = factory.getPolicyCondition();
                daoPDCond.create();
                daoPDCond.close();

                DAOWorkload daoWD = factory.getWorkload();
                daoWD.create();
                daoWD.close();

                DAOVersion daoVR = factory.getVersion();
                daoVR.create();
                daoVR.close();

                DAOWorkloadApp daoWkldApp  = factory.getWorkloadApp();
                daoWkldApp.create();
                daoWkldApp.close();

                DAOApplication daoApp  = factory.getApplication();
                daoApp.create();
                daoApp.close();

                DAOWorkloadUser daoWkldUser = factory.getWorkloadUser();
                daoWkldUser.create();
                daoWkldUser.close();
                
                DAOWorkloadMember daoWkldMbr = factory.getWorkloadMember();
                daoWkldMbr.create();
                daoWkldMbr.close();
                
                DAOWorkloadScript daoWkldScript = factory.getWorkloadScript();
                daoWkldScript.create();
                daoWkldScript.close();

                DAOContainer daoCD = factory.getContainer();
                daoCD.create();
                daoCD.close();
                
                DAOResourceDomain daoRD = factory.getResourceDomain();
                daoRD.create();
                daoRD.close();

            } finally {
                factory.shutdown(true, false);
            }
            // Logged only when both phases have completed without an exception.
            Log.info(MessageKey.INITCONFIG_CREATED);

        } catch (DAOException e) { throw new StorageException(e); }
        catch (PropertyException e) { throw new StorageException(e); }
    }

    
    /**
     * Removes the the database and all associated tables.  If the database 
     * does not exist, an exception is thrown.
     * @exception StorageException
     */
    public void destroy() throws StorageException {
        try {
            PropertyManager props = new PropertyManager();
            // Dropping needs only the name and owner, so unlike create and clearDataStore no
            // password is read.
            String db   = props.getDBName(1);
            String user = props.getDBUser(PropertyManager.DB_GWLM);

            factory.startup(false, true);     // force attach to backend
            DAODataStore daoDS = factory.getDataStore();
            daoDS.destroy(user, db);
            daoDS.close();
            Log.info(MessageKey.INITCONFIG_REMOVED);

        } catch (DAOException e) { throw new StorageException(e); }
        catch (PropertyException e) { throw new StorageException(e); }
        finally { 
            // Shutdown errors are ignored, so they cannot replace an exception already thrown from
            // the try block, and a successful drop still returns normally.
            try { factory.shutdown(false, true); }
            catch (DAOException e) { }
        }

    }
    
    
    /**
     * Returns true if the database exists.  Non-existence may be due to a 
     * missing database, a network failure, DB server failure, etc.
     * @return true if the database exists
     * @exception StorageException
     */
    public boolean exists()
        throws StorageException {
        try {
            PropertyManager props = new PropertyManager();
            String db   = props.getDBName(1);
            boolean exist = false;

            // A DAOException from attaching or from the lookup is wrapped and thrown. Callers
            // therefore get either a boolean or a StorageException.
            factory.startup(false, true);     // force attach to backend
            DAODataStore daoDS = factory.getDataStore();
            exist = daoDS.exists(db);
            daoDS.close();

            return exist;

        } catch (DAOException e) { throw new StorageException(e); }
        catch (PropertyException e) { throw new StorageException(e); }
        finally { 
            try { factory.shutdown(false, true); }
            catch (DAOException e) { }
        }
    }

    /**
     * Returns the status of the database, the exit code of --dbstatus:
     * 9 older than this version, 10 absent, 11 current, 12 newer.
     * @return the status code
     * @exception StorageException
     */
    public int dbStatus() throws StorageException {
        // An absent database returns 10 without attempting to read the version table.
        if (!exists()) return EXIT_DB_ABSENT;
        // statusOnly stops checkDBVersion from exiting on a newer schema, so that case can be
        // reported as 12. The finally puts it back to false even if the read throws, so later
        // checkDBVersion calls still exit.
        statusOnly = true;
        try {
            checkDBVersion();
        } finally {
            statusOnly = false;
        }
        // Uses String.equals and String.compareTo, so the comparison is lexical. With a current
        // string of "3.0", for example, a stored "2.0" gives a negative compareTo and returns 9,
        // "3.0" returns 11, and "4.0" returns 12.
        if (oldDBVersion.equals(DAOVersion.SCHEMA_CURRENT)) return EXIT_DB_CURRENT;
        return oldDBVersion.compareTo(DAOVersion.SCHEMA_CURRENT) > 0 ? EXIT_DB_FUTURE : EXIT_DB_OLD;
    }

    /**
     * Checks the DB version and sets the oldDBVersion data member.
     * @exception StorageException
     */
    public void checkDBVersion() throws StorageException {
        // Declared outside the try so the finally can close it if it was obtained.
        DAOVersion daoVR = null;
        try {
            factory.startup(true, false);
            daoVR = factory.getVersion();
            
            oldDBVersion = daoVR.getCurrentVersion();

            // A stored version greater than this code's schema prints both versions and ends the
            // process with status 1, except during dbStatus. An equal or lower version returns
            // normally with oldDBVersion set.
            if (oldDBVersion.compareTo(DAOVersion.SCHEMA_CURRENT) > 0 && !statusOnly) {
                System.err.println(Utils.getMessageText(MessageKey.INITCONFIG_DOWNGRADE, new Object[] {oldDBVersion, DAOVersion.SCHEMA_CURRENT}));
                System.exit(1);
            }
            
        } catch (DAOException e) { throw new StorageException(e); }
        finally { 
            // Closes the version DAO before detaching. Errors from either step are ignored so they
            // do not hide an exception from the try block.
            try { 
                if (daoVR != null) daoVR.close(); 
                factory.shutdown(true, false);
            }
            catch (DAOException e) { }
        }
    }
    
    /**
     * Upgrades a database from version 1.0 to version 2.0.
     * @exception StorageException
     */
    public void upgrade1dot0to2dot0() throws StorageException {
        try {
            // factory.visit hands each of its DAOs to this visitor. Each DAO applies its own 1.0
            // to 2.0 changes and is closed in the finally whether or not those changes succeed.
            factory.visit(new DAOVisitor() {
                public void visit(DAOAbstractBase dao) throws DAOException {
                    try {
                        dao.upgrade1dot0to2dot0();
                    } finally {
                        if (dao != null) dao.close();
                    }
                }
            });
            
            // relink deployed workloads to their containers and record
            // which workloads have application and user data
            
            DAOWorkload daoWD = factory.getWorkload();
            // Container, resource domain and association DAOs are used to relink workloads as of
            // the newest configuration time, read just below.
            DAOContainer daoCD = factory.getContainer();
            DAOResourceDomain daoRD = factory.getResourceDomain();
            DAOAssociations daoAS = factory.getAssociations();
            long cfgTime = daoAS.findCurrentConfigTime();

            DBAssociations[] assoc = daoAS.findAll(cfgTime);
            daoAS.close();
            
            // Only resource domains deployed at cfgTime are considered; associations were read at
            // that same time.
            DBResourceDomain[] rdds = daoRD.findAllDeployed(cfgTime);

            // Nested scan: each association whose resource domain ID matches a deployed domain
            // links its container to its workload, and the workload is saved at cfgTime. For
            // example, 2 deployed domains and 5 associations make 10 ID comparisons.
            for (int i = 0; i < rdds.length; i++) {
                long rdid = rdds[i].getID();
                for (int j = 0; j < assoc.length; j++) {
                    if (rdid == assoc[j].getRDID()) {
                        long cdid = assoc[j].getCDID();
                        long wkid = assoc[j].getWDID();
                        ContainerDescriptor cd = daoCD.find(cdid, cfgTime);
                        Workload wkld = daoWD.find(wkid, cfgTime, false);
                        cd.link(wkld);
                        daoWD.update(wkld, cfgTime);
                    }
                }
            }
            // daoWD stays open because the application and user passes below still use it.
            daoRD.close();
            daoCD.close();
            
            DAOWorkloadApp daoWkldApp = factory.getWorkloadApp();
            Cacheable[] objs = daoWkldApp.findAll();
            // Each workload-application row gives a workload ID and the timestamp it was stored
            // at. That version of the workload is flagged as having application data and written
            // back at the same timestamp, so cfgTime is replaced row by row here.
            for (int i = 0; i < objs.length; i++) {
                long wkid = objs[i].getID();
                cfgTime = objs[i].getTimeStamp();
                Workload wkld = daoWD.find(wkid, cfgTime, true);
                wkld.setHasApplication();
                daoWD.update(wkld,cfgTime);
            }
            DAOWorkloadUser daoWkldUser = factory.getWorkloadUser();
            objs = daoWkldUser.findAll();
            // Same pass for workload-user rows, setting the user flag on each matching workload
            // version.
            for (int i = 0; i < objs.length; i++) {
                long wkid = objs[i].getID();
                cfgTime = objs[i].getTimeStamp();
                Workload wkld = daoWD.find(wkid, cfgTime, true);
                wkld.setHasUser();
                daoWD.update(wkld,cfgTime);
            }
            
            daoWkldApp.close(); daoWkldUser.close();
            daoWD.close();

        } catch (DAOException e) { throw new StorageException(e); }
    }
    
    /**
     * Upgrades a database from version 2.0 to version 3.0.
     * @exception StorageException
     */
    public void upgrade2dot0to3dot0() throws StorageException {
        try {
            // Same visitor pattern for the 2.0 to 3.0 step. This step has no relinking or flagging
            // pass afterwards.
            factory.visit(new DAOVisitor() {
                public void visit(DAOAbstractBase dao) throws DAOException {
                    try {
                        dao.upgrade2dot0to3dot0();
                    } finally {
                        if (dao != null) dao.close();
                    }
                }
            });

        } catch (DAOException e) { throw new StorageException(e); }
    }

    /**
     * Upgrades an existing database.
     * Assumes that the data store was previously initialized with create.
     * @exception StorageException
     */
    public void upgrade() throws StorageException {
        try {
            // Attaches in table mode. If oldDBVersion was never set by checkDBVersion, the equals
            // call below throws NullPointerException.
            factory.startup(true, false);

            // Steps run in a chain: "1.0" runs both steps, "2.0" runs only the second, and any
            // other value goes straight to storing defaults and the version.
            if (oldDBVersion.equals("1.0")) {
                upgrade1dot0to2dot0();
                upgrade2dot0to3dot0();
            } else if (oldDBVersion.equals("2.0")) {
                upgrade2dot0to3dot0();
            }
            
            DAOAssociations daoAS = factory.getAssociations();
            // New default policies are stored with the latest configuration time read here.
            long lastConfigUpdate = daoAS.findCurrentConfigTime();
            daoAS.close();
            
            // Store new default policies.
            
            DAOPolicy daoPD = factory.getPolicy();
            daoPD.storeNewDefaultPDs(lastConfigUpdate);
            daoPD.close();
            
            // Update the version table.
            
            DAOVersion daoVR = factory.getVersion();
            // Written only after the schema steps and default policies have succeeded; an
            // exception earlier leaves the stored version as it was.
            daoVR.setCurrentVersion(DAOVersion.SCHEMA_CURRENT);
            daoVR.close();
            
            Log.info(MessageKey.INITCONFIG_UPGRADED);
            
        } catch (DAOException e) { throw new StorageException(e); }
        finally {
            // Detach errors are ignored so they do not hide an upgrade failure.
            try { factory.shutdown(true, false); }
            catch (DAOException e) { }
        }
    }
    
    /**
     * Clears the database.
     * Assumes that the data store was previously initialized with create.
     * @exception StorageException
     */
    public void clearDataStore() throws StorageException {
        try {
            PropertyManager props = new PropertyManager();
            String db   = props.getDBName(1);
            String user = props.getDBUser(PropertyManager.DB_GWLM);
            String pass = props.getDBPass(PropertyManager.DB_GWLM);

            // Same data-store-level mode as the first phase of create, using the owner's
            // credentials to clear the existing database.
            factory.startup(false, true);     // force attach to backend
            DAODataStore daoDS = factory.getDataStore();
            daoDS.clear(user, pass, db);
            daoDS.close();
            Log.info(MessageKey.INITCONFIG_CLEARED);
            
        } catch (DAOException e) { throw new StorageException(e); }
        catch (PropertyException e) { throw new StorageException(e); }
        finally {
            try { factory.shutdown(false, true); }
            catch (DAOException e) { }
        }
    }

    
    /**
     * Sets database defaults.
     * Assumes that the data store was previously initialized with create.
     * @exception StorageException
     */
    public void initialize() throws StorageException {
        // Declared outside the try so that every DAO below can share the one transaction created
        // after startup.
        Transaction trans = null;
        try {
            factory.startup(true, false);

            // A single timestamp taken before any write is used for every default policy and for
            // the association row, so they all share one configuration time.
            long time = System.currentTimeMillis();
            trans = factory.createTransaction(false);
            
            // Clear all DAO tables.
            
            factory.getPolicy(trans).clear();
            factory.getVersion(trans).clear();
            factory.getWorkload(trans).clear();
            factory.getContainer(trans).clear();
            factory.getDataSample(trans).clear();
            factory.getApplication(trans).clear();
            factory.getWorkloadApp(trans).clear();
            factory.getWorkloadUser(trans).clear();
            factory.getWorkloadMember(trans).clear();
            factory.getWorkloadScript(trans).clear();
            factory.getAssociations(trans).clear();
            factory.getResourceDomain(trans).clear();
            
            // Store new default policies.
            
            PolicyDescriptor[] pds = PDFactory.getDefaults();
            DAOPolicy daoPD = factory.getPolicy(trans);
            // Each default from PDFactory is stored at the shared time; an empty array stores
            // none.
            for (int i = 0; i < pds.length; i++) {
                daoPD.store(pds[i],time,null);
            }
            
            // Set the version table.
            
            DAOVersion daoVR = factory.getVersion(trans);
            daoVR.setCurrentVersion(DAOVersion.SCHEMA_CURRENT);
            
            // Set the association table to invalid config timestamp.
            
            DAOAssociations daoAS = factory.getAssociations(trans);
            // Four -1 values are stored with the initialization time, as the association row
            // written by this step.
            daoAS.store(-1L, -1L, -1L, -1L, time);
            
            // Commit the transaction. 
            
            if (!trans.commit())
                throw new DAOException(MessageKey.STORAGE_ERROR_COMMIT);
            
            // Reached only after commit returns true. A false commit is turned into a DAOException
            // and reported like any other storage error.
            Log.info(MessageKey.INITCONFIG_INITIALIZED);
            
        } catch (DAOException e) { throw new StorageException(e); }
        finally {
            // Detach errors are ignored so they do not hide a failure from the transaction.
            try { factory.shutdown(true, false); }
            catch (DAOException e) { }
        }
    }
    
    /**
     * This is the usage.  It is called directly from main when necessary.
     */
    public static void usage() {
        // Printed for --help, which then exits with 0, and for a rejected option combination,
        // which exits with 1.
        StringBuffer sb = new StringBuffer();
        sb.append("usage: [--create] [--destroy] [--clobber] [--upgrade]"); 
        System.out.println(sb.toString());
    }
    
    /**
     * The command-line invocation for this class.
     * @param args the command-line arguments
     */
    public static void main(String[] args) {
        boolean  doCreate  = false;
        boolean  doDestroy = false;
        boolean  doClobber = false;
        boolean  doUpgrade = false;
        boolean  doBackup = false;
        boolean  doRestore = false;
        boolean  doDbstatus = false;
        int      c;

        // With a null flag argument, getopt returns the int given as each option's last argument,
        // and main switches on that value.
        LongOpt[] opts = new LongOpt[8];
        opts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, CMD_HELP);
        opts[1] = new LongOpt("create", LongOpt.NO_ARGUMENT, null, CMD_CREATE);
        opts[2] = new LongOpt("destroy", LongOpt.NO_ARGUMENT, null, CMD_DESTROY);
        opts[3] = new LongOpt("clobber", LongOpt.NO_ARGUMENT, null, CMD_CLOBBER);
        opts[4] = new LongOpt("upgrade", LongOpt.NO_ARGUMENT, null, CMD_UPGRADE);
        opts[5] = new LongOpt("backup", LongOpt.NO_ARGUMENT, null, CMD_BACKUP);
        opts[6] = new LongOpt("restore", LongOpt.NO_ARGUMENT, null, CMD_RESTORE);
        opts[7] = new LongOpt("dbstatus", LongOpt.NO_ARGUMENT, null, CMD_DBSTATUS);

        // The empty short-option string accepts no single-letter options, so any such argument
        // reaches the default branch.
        Getopt getopt = new Getopt(CMD_NAME, args, "", opts);
        while ((c = getopt.getopt()) != -1) {
            switch (c) {
            case CMD_HELP:
                usage();
                // --help exits at once, so no option after it is looked at.
                System.exit(0);
                break;

            case CMD_CREATE:
                doCreate = true;
                break;

            case CMD_DESTROY:
                doDestroy = true;
                break;
                
            case CMD_CLOBBER:
                doClobber = true;
                break;
                
            case CMD_UPGRADE:
                doUpgrade = true;
                break;
                
            case CMD_BACKUP:
                doBackup = true;
                break;

            case CMD_RESTORE:
                doRestore = true;
                break;
                
            case CMD_DBSTATUS:
                doDbstatus = true;
                break;

            default:
                // Unknown options end the process with status 1 before any database work.
                System.exit(1);
                break;
            }
        }

        // make sure only the allowed option combinations were given
        if ((args.length != 1 || !doDbstatus) && 
            (args.length != 1 || !doCreate) &&
            (args.length != 2 || !doCreate || !doClobber) && 
            (args.length != 1 || !doDestroy) && 
            (args.length != 1 || !doUpgrade) && 
            (args.length != 1 || !doBackup) && 
            (args.length != 1 || !doRestore) && 
            (args.length != 2 || !doRestore || !doClobber)) {
            // Reached unless the arguments are exactly one command option, or exactly --create
            // with --clobber, or --restore with --clobber. Because args.length is counted, any
            // extra word also fails. For example, --create --upgrade has length 2 but is not one
            // of the allowed pairs, so it exits with 1.
            usage();
            System.exit(1);
        }

        Log.setLogger(Log.LOG_INIT);

        try {
            // A failure to build the singleton is logged by the catch below and exits with 1.
            StorageInitializer init = StorageInitializer.getInstance();

            if (doDbstatus) {
                // Exits with 9 to 12 as set by dbStatus. Since --dbstatus must appear alone, no
                // other step runs.
                System.exit(init.dbStatus());
            }
            
            
            if (doCreate) {
                if (init.exists()) {
                    // A newer stored schema ends the process with status 1 inside this call, even
                    // when --clobber was given.
                    init.checkDBVersion();
                    // Without --clobber, an existing database at the current version points the
                    // user to --clobber, and one at any other version points them to --upgrade;
                    // both then exit with 1.
                    if (init.oldDBVersion.equals(DAOVersion.SCHEMA_CURRENT)) { 
                        if (!doClobber) {
                            System.err.println(Utils.getMessageText(MessageKey.INITCONFIG_DB_EXISTS_USE_CLOBBER));
                            System.exit(1);
                        }
                    } else 
                    if (!doClobber) {
                        System.err.println(Utils.getMessageText(MessageKey.INITCONFIG_DB_EXISTS_USE_UPGRADE));
                        System.exit(1);
                    }
                    // With --clobber, the existing data store is cleared before create rebuilds
                    // it.
                    init.clearDataStore();
                }
                init.create();
                // Fills the newly created tables with defaults and the current version.
                init.initialize();
            }
            
            if (doUpgrade) {
                // Sets oldDBVersion, which upgrade needs, and exits on a newer stored schema
                // before anything is changed.
                init.checkDBVersion();
                init.upgrade();
            }
            
            if (doDestroy) {
                init.destroy();
            }
            
            if (doBackup) {
                // --backup exits with 1 when no database exists; otherwise it falls through to
                // exit 0.
                if (!init.exists()) {
                    System.err.println(Utils.getMessageText(MessageKey.INITCONFIG_NO_DB,new Object[] {"backup"}));
                    System.exit(1);
                }
            }
            
            if (doRestore) {
                // Without --clobber, an existing database exits with 1. Otherwise the data store
                // is cleared, including when no database exists.
                if (init.exists() && !doClobber) {
                    System.err.println(Utils.getMessageText(MessageKey.INITCONFIG_DB_EXISTS_USE_CLOBBER));
                    System.exit(1);
                } else {
                    init.clearDataStore();
                }
            }
        
        } catch (Exception e) { 
            // Any exception from the steps above, StorageException included, is logged as severe
            // and ends the process with status 1.
            Log.log(Level.SEVERE, e);
            System.exit(1);
        }
        
        // Reached only when every requested step returned normally.
        System.exit(0);
       
    }
}
