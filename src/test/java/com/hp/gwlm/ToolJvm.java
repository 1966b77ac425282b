package com.hp.gwlm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a program's <code>main</code> in a JVM of its own, as its launcher
 * does, for the tools whose <code>main</code> ends in
 * <code>System.exit</code> or shuts down what the test JVM shares: same
 * class path, native library path, gWLM root, ports and test database.
 */
public final class ToolJvm {

    /** The settings the new JVM takes from this one. */
    private static final String[] PROPS = { "java.library.path", "com.hp.gwlm.root",
        "com.hp.gwlm.node.port", "com.hp.gwlm.cms.port", "com.hp.gwlm.storage.db.gwlm.name",
        "com.hp.gwlm.storage.db.gwlm.url", "com.hp.gwlm.storage.db.gwlm.user" };

    /** The output (standard output and error) of the last run. */
    public static String output = "";

    private ToolJvm() {
    }

    /**
     * Runs a class's main and waits for it.
     * @param cls the class with the main method
     * @param props more <code>-Dname=value</code> options; later ones win
     * @param args the arguments of main
     * @return the exit code; the output is in {@link #output}
     * @throws Exception if the JVM cannot be started
     */
    public static int run(Class cls, String[] props, String[] args) throws Exception {
        // Makes sure ROOT and the properties exist before they are copied.
        TestEnv.init();
        List cmd = new ArrayList();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (int i = 0; i < PROPS.length; i++) {
            cmd.add("-D" + PROPS[i] + "=" + System.getProperty(PROPS[i]));
        }
        for (int i = 0; i < props.length; i++) {
            // These come after PROPS; when a name is repeated, the JVM keeps the last -D, so these
            // override.
            cmd.add("-D" + props[i]);
        }
        cmd.add(cls.getName());
        for (int i = 0; i < args.length; i++) {
            cmd.add(args[i]);
        }
        File out = File.createTempFile("tool", ".out", TestEnv.ROOT);
        try {
            // The output goes to a file, not a pipe, so the child never blocks on a full pipe
            // while this thread waits.
            int rc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out)
                .start().waitFor();
            // Decoded with the platform's default charset.
            output = new String(Files.readAllBytes(out.toPath()));
            return rc;
        } finally {
            out.delete();
        }
    }
}
