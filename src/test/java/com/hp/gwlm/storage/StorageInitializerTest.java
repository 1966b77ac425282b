package com.hp.gwlm.storage;

import junit.framework.TestCase;

import com.hp.gwlm.TestEnv;

/**
 * <code>gwlminitconfig</code> on a database of its own, so that the
 * shared test database stays: <code>--create</code> makes a current
 * database, <code>--destroy</code> removes it, and <code>--dbstatus</code>
 * tells the two apart (exit codes 11 and 10).
 */
public class StorageInitializerTest extends TestCase {

    private static final String[] PROPS = {
        "com.hp.gwlm.storage.db.gwlm.name", "com.hp.gwlm.storage.db.gwlm.url",
        "com.hp.gwlm.storage.db.gwlm.user" };

    private final String[] saved = new String[PROPS.length];

    protected void setUp() {
        TestEnv.init();
        String db = TestEnv.DB + "_init";
        String[] values = { db, "jdbc:postgresql://localhost:5432/" + db, db };
        for (int i = 0; i < PROPS.length; i++) {
            // setProperty returns the value it replaces, kept for tearDown.
            saved[i] = System.setProperty(PROPS[i], values[i]);
        }
    }

    protected void tearDown() {
        for (int i = 0; i < PROPS.length; i++) {
            System.setProperty(PROPS[i], saved[i]);
        }
    }

    public void testCreateStatusDestroy() throws Exception {
        StorageInitializer init = StorageInitializer.getInstance();
        // 10 before create: the _init database is not there yet.
        assertEquals(10, init.dbStatus());
        init.create();
        try {
            init.initialize();
            assertEquals(11, init.dbStatus());
        } finally {
            // Destroyed even when a check fails, so the next run starts again from status 10.
            init.destroy();
        }
        assertEquals(10, init.dbStatus());
    }
}
