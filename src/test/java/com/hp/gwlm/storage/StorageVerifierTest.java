package com.hp.gwlm.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;
import com.hp.gwlm.ToolJvm;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.storage.utils.PropertyManager;
import com.hp.gwlm.util.Utils;

/**
 * The schema check (StorageVerifier.main) on the test database, run in a
 * JVM of its own: it shuts down the DAO factory the test CMS shares. It
 * says nothing of a current schema, names an old one, and prints why it
 * cannot reach a database.
 */
public class StorageVerifierTest extends TestCase {

    protected void setUp() throws Exception {
        TestEnv.createDatabase();
    }

    private static String check(String[] props) throws Exception {
        // The tool exits 0 whatever it finds; the finding is its output.
        assertEquals(0, ToolJvm.run(StorageVerifier.class, props, new String[0]));
        return ToolJvm.output.trim();
    }

    public void testSchemaCheck() throws Exception {
        // A current schema prints nothing.
        assertEquals("", check(new String[0]));

        PropertyManager pm = new PropertyManager();
        Connection c = DriverManager.getConnection(pm.getDBURL(PropertyManager.DB_GWLM), pm.getDBUser(PropertyManager.DB_GWLM),
                                                   pm.getDBPass(PropertyManager.DB_GWLM));
        Statement s = c.createStatement();
        try {
            // Dated a day ahead so that it is newer than any row the database was created with;
            // the check then names 2.5.
            s.executeUpdate("INSERT INTO gwlm_version VALUES ('2.5', now() + interval '1 day')");
            assertEquals(Utils.getMessageText(MessageKey.STORAGE_SCHEMA, new Object[] { "2.5" }),
                         check(new String[0]));
        } finally {
            // Deleted even when the check fails, so the shared test database keeps a current
            // schema for the other tests.
            s.executeUpdate("DELETE FROM gwlm_version WHERE version = '2.5'");
            c.close();
        }
        // A database the tests never create; the URL is given only to the tool's JVM.
        assertTrue(check(new String[] { "com.hp.gwlm.storage.db.gwlm.url="
            + "jdbc:postgresql://localhost:5432/" + TestEnv.DB + "_none" })
                   .startsWith(StorageException.class.getName()));
    }
}
