/*
 * Process-wide table of agent settings indexed by the int key constants, with synchronized get,
 * set and reset; the static block seeds defaults.
 */
package com.hp.gwlm.node;

public final class AgentGlobals {
    public static final int GWLM_NAME = 0;
    public static final int CMS_HOST  = 1;
    public static final int CMS_PORT  = 2;
    private static final int KEY_COUNT = 3;


    /**
     * One slot per key; a key outside 0 to KEY_COUNT-1 throws ArrayIndexOutOfBoundsException.
     */
    private static Object[] map;
    static Class agentGlobalsClass;

    static {
        map = new Object[KEY_COUNT];
        initialize();
    }    

    private static void initialize () {
        set (GWLM_NAME, "gWLM");
        set (CMS_PORT, "280");
    }

    private AgentGlobals () {   
    }

    public static synchronized void set (int key, Object value) {
        map[key] = value;
    }
    
    public static synchronized Object get (int key) {
        return map[key];
    }

    private static void clear () {
        assert map.length == KEY_COUNT; 
        for (int i = 0; i < KEY_COUNT; i++) {
            map[i] = null;
        }
    }

    /**
     * Restores defaults; CMS_HOST goes back to null, while name and port are reseeded.
     */
    public static synchronized void reset () {
        clear();
        initialize();
    }

    static Class loadClass (String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException e) {
            // Turns a missing class into an Error, keeping the checked exception as its cause.
            throw (java.lang.NoClassDefFoundError) (new java.lang.NoClassDefFoundError().initCause(e)); 
        }
    }
}
