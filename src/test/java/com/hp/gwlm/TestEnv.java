package com.hp.gwlm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import com.hp.gwlm.cms.CmsDaemon;
import com.hp.gwlm.node.Node;
import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodePort;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.storage.StorageInitializer;
import com.hp.gwlm.storage.utils.PropertyManager;
import com.hp.gwlm.util.Log;

/**
 * The gWLM installation the tests run in, made once per JVM (surefire runs
 * all test classes in one JVM). Loading this class, before any gWLM class
 * reads them, sets the system properties:
 * <ul>
 * <li><code>com.hp.gwlm.root</code>: a new temporary directory (or the one
 *     already set, e.g. by the build), holding the repository's
 *     <code>conf/*</code> and <code>dtd/*</code> under <code>conf</code> and
 *     <code>dtd</code>; it stands for the etc, opt and var directories;</li>
 * <li><code>com.hp.gwlm.node.port</code> and <code>com.hp.gwlm.cms.port</code>:
 *     free loopback ports;</li>
 * <li><code>com.hp.gwlm.storage.db.gwlm.name</code>, <code>.url</code> and
 *     <code>.user</code>: a PostgreSQL database and owner of the local
 *     server, named for this JVM; {@link #createDatabase()} makes them and
 *     the end of the JVM drops them.</li>
 * </ul>
 * The servers run in the test JVM, each started at most once and kept
 * until the JVM ends. A test class calls {@link #init()} (or a start method)
 * in its <code>setUp</code> before it touches any other gWLM class.
 */
public final class TestEnv {

    /** The gWLM root of the tests. */
    public static final File ROOT;

    /** The port of the agent's registry. */
    public static final int NODE_PORT;

    /** The port of the CMS's registry. */
    public static final int CMS_PORT;

    /** The name of the test database and of its owner, unique to this JVM. */
    public static final String DB = "gwlmt" + ProcessHandle.current().pid()
        + "_" + Long.toString(System.nanoTime() & 0xfffffL, 36);

    /** The agent, once started. */
    private static Node agent = null;

    /** Whether the test database was made. */
    private static boolean dbCreated = false;

    /** The CMS, once started. */
    private static CmsDaemon cms = null;

    static {
        // Every property must be set before any gWLM class reads it; those classes read them once,
        // when they are loaded.
        try {
            String root = System.getProperty("com.hp.gwlm.root");
            // An empty property counts as unset.
            ROOT = (root != null && root.length() > 0) ? new File(root)
                : Files.createTempDirectory("gwlm-test").toFile();
            System.setProperty("com.hp.gwlm.root", ROOT.getAbsolutePath());
            // Maven sets basedir; without it, the working directory is used.
            String base = System.getProperty("basedir", System.getProperty("user.dir"));
            copyDir(new File(base, "conf"), new File(ROOT, "conf"));
            copyDir(new File(base, "dtd"), new File(ROOT, "dtd"));
            NODE_PORT = freePort();
            CMS_PORT = freePort();
            System.setProperty("com.hp.gwlm.node.port", String.valueOf(NODE_PORT));
            System.setProperty("com.hp.gwlm.cms.port", String.valueOf(CMS_PORT));
            System.setProperty("com.hp.gwlm.storage.db.gwlm.name", DB);
            System.setProperty("com.hp.gwlm.storage.db.gwlm.url",
                               "jdbc:postgresql://localhost:5432/" + DB);
            System.setProperty("com.hp.gwlm.storage.db.gwlm.user", DB);
        } catch (IOException e) {
            // If setup fails, this class cannot be used: every later use of it in this JVM gets
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        // Log fixes its paths from the root when it is loaded. If it was loaded before the
        // property was set, the tests would write outside ROOT, so this fails at once.
        if (!Log.LOG_NODE.startsWith(ROOT.getAbsolutePath())) {
            throw new IllegalStateException("gWLM classes were loaded before "
                + "TestEnv; give the test JVM -Dcom.hp.gwlm.root");
        }
    }

    private TestEnv() {
    }

    /**
     * Makes sure the environment is set up; loading the class does it.
     */
    public static void init() {
    }

    /**
     * Returns the name of this host, as the agent knows itself.
     * @return the local host name
     * @throws IOException if the local host has no name
     */
    public static String host() throws IOException {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * Starts the agent in this JVM the way <code>Node.main</code> does:
     * binds <code>GWLMNodeManager</code> on the agent port and restores the
     * (empty) deployed configuration. Later calls do nothing.
     * @throws Exception if the agent cannot start
     */
    public static synchronized void startAgent() throws Exception {
        // Synchronized, so tests running at the same time start only one agent.
        if (agent != null) {
            return;
        }
        Log.setLogger(Log.LOG_NODE);
        InetAddress lhost = InetAddress.getLocalHost();
        Node node = new Node(lhost.getHostName(), lhost);
        Security.bind(NodeMgr.SERVER_NAME, node, new NodePort());
        // getDeclaredMethod finds restore whatever its access, and setAccessible lets it be called
        // even if it is not public. Renaming restore breaks this only at run time.
        Method restore = Node.class.getDeclaredMethod("restore", new Class[0]);
        restore.setAccessible(true);
        restore.invoke(node, new Object[0]);
        // Set last, so a start that failed is tried again on the next call.
        agent = node;
    }

    /**
     * Makes the test database as <code>gwlminitconfig --create</code> does:
     * the database, its owner, the tables and the default policies. The end
     * of the JVM drops them. Later calls do nothing.
     * @throws Exception if the database cannot be made
     */
    public static synchronized void createDatabase() throws Exception {
        if (dbCreated) {
            return;
        }
        // The hook is added before the database is made, so a database that was only partly made
        // is dropped as well.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() { dropDatabase(); }
            });
        StorageInitializer init = StorageInitializer.getInstance();
        init.create();
        init.initialize();
        dbCreated = true;
    }

    /**
     * Starts the CMS in this JVM the way <code>CmsDaemon.main</code> does,
     * on the test database: binds its six objects on the CMS port. Later
     * calls do nothing.
     * @throws Exception if the CMS cannot start
     */
    public static synchronized void startCms() throws Exception {
        if (cms != null) {
            return;
        }
        // The CMS opens the test database, so the database is made first.
        createDatabase();
        Log.setLogger(Log.LOG_CMSD);
        cms = new CmsDaemon();
    }

    /**
     * Drops the test database and its owner as <code>gwlminitconfig
     * --destroy</code> does, after closing the sessions still open on it.
     */
    private static void dropDatabase() {
        try {
            PropertyManager props = new PropertyManager();
            Connection c = DriverManager.getConnection(props.getDBURL(PropertyManager.DB_PSQL),
                props.getDBUser(PropertyManager.DB_PSQL), props.getDBPass(PropertyManager.DB_PSQL));
            try {
                // PostgreSQL refuses to drop a database while sessions are still connected to it.
                PreparedStatement s = c.prepareStatement("SELECT pg_terminate_backend(pid)"
                    + " FROM pg_stat_activity WHERE datname = ?");
                s.setString(1, DB);
                s.executeQuery();
            } finally {
                c.close();
            }
            StorageInitializer.getInstance().destroy();
        } catch (Exception e) {
            // A failure is only reported, so the JVM's shutdown goes on.
            System.err.println("cannot drop the test database " + DB + ": " + e);
        }
    }

    /** Returns a port that is free on the loopback interface now. */
    private static int freePort() throws IOException {
        // Port 0 makes the system choose a free port; the socket is closed at once so a server can
        // bind that port.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    /** Copies the files of a directory, if it exists, into another. */
    private static void copyDir(File from, File to) throws IOException {
        // listFiles gives null when the source directory is missing, but the target is still made.
        // Only regular files are copied, not subdirectories.
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
