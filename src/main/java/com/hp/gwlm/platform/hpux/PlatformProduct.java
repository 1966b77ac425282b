/*
 * Runs swlist at bundle level once for the agent bundle number and once for the license bundle
 * number, parses each output into a BundleInfo, and serves its number, revision and name through
 * the PlatformProductInf getters. Both queries run during construction, so the getters only read
 * stored values. A failed or unmatched query leaves that BundleInfo's fields null, and its getters
 * then return null. One compiled pattern and one Matcher are shared by all parsing.
 */
package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.platform.PlatformProductInf;
import com.hp.gwlm.platform.PlatformSession;
import com.hp.gwlm.platform.UnixOs;
import com.hp.gwlm.util.ProcUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports the installed agent and license bundles on HP-UX, as listed by
 * swlist.
 */
public final class PlatformProduct  extends UnixOs implements PlatformProductInf {
    /**
     * Local instance, created with a null session on the first getInstance() call and then reused.
     */
    private static PlatformProduct instance = null;
    
    private static final String SWLIST_COMMAND = "/usr/sbin/swlist";
    private static final String SWLIST_LEVEL_OPT = "-l";
    private static final String SWLIST_BUNDLE_ID = "bundle";
    
    private static final String AGENT_BUNDLE_NUMBER = "T2743AA";
    private static final String LICENSE_BUNDLE_NUMBER = " T2762AA"; // NOTE:
                                                                    // leading
                                                                    // space
                                                                    // is
                                                                    // intentional
    
    private static BundleInfo agentInfo;
    private static BundleInfo licenseInfo;

    // "<spaces> <bundle number> <spaces> <revision> <spaces> <bundle name>"
    // @see BundleInfo.parseInfo
    private static final String BUNDLE_SWLIST_PATTERN = "\\s+(\\w+)\\s+([\\w%\\.]+)\\s+((\\w+\\s*)+)";

    private static Pattern bundleSwlistPattern = Pattern.compile(BUNDLE_SWLIST_PATTERN);
    /**
     * Built on an empty string only to obtain a Matcher; parseInfo resets it to each output line,
     * so every BundleInfo works through this one object.
     */
    private static Matcher bundleSwlistMatcher = bundleSwlistPattern.matcher("");

    public static synchronized PlatformProduct getInstance() {
        if (instance == null) {
            instance = new PlatformProduct(null);
        }
        return instance;
    }

    /**
     * If there is a remote platform in the session, return it, otherwise return
     * the local platform. If session is null, this is the same as
     * getInstance().
     */
    public static PlatformProduct getInstance(PlatformSession session) {
        // A non-null session gets a new instance on every call, which reruns both swlist queries.
        if (session == null)
            return getInstance();
        else
            return new PlatformProduct(session);
    }

    private PlatformProduct(PlatformSession session) {
        super(session);
        // Both queries finish before the constructor returns. Because agentInfo and licenseInfo
        // are static, each construction also replaces the values that every other instance,
        // including the local one, returns.
        agentInfo = swlistBundle(AGENT_BUNDLE_NUMBER);
        licenseInfo = swlistBundle(LICENSE_BUNDLE_NUMBER);
    }

    /**
     * @see com.hp.gwlm.platform.PlatformProductInf#productName()
     */
    public String productName() {
        return agentInfo.getBundleName();
    }

    /**
     * @see com.hp.gwlm.platform.PlatformProductInf#productBundle()
     */
    public String productBundle() {
        return agentInfo.getBundleNumber();
    }

    /**
     * @see com.hp.gwlm.platform.PlatformProductInf#productVersion()
     */
    public String productVersion() {
        return agentInfo.getBundleVersion();
    }

    /**
     * @see com.hp.gwlm.platform.PlatformProductInf#licenseName()
     */
    public String licenseName() {
        return licenseInfo.getBundleName();
    }

    /**
     * @see com.hp.gwlm.platform.PlatformProductInf#licenseBundle()
     */
    public String licenseBundle() {
        return licenseInfo.getBundleNumber();
    }

    /**
     * @see com.hp.gwlm.platform.PlatformProductInf#licenseVersion()
     */
    public String licenseVersion() {
        return licenseInfo.getBundleVersion();
    }

    private BundleInfo swlistBundle(String bundle) {
        String[] command = { SWLIST_COMMAND, SWLIST_LEVEL_OPT, SWLIST_BUNDLE_ID, bundle };
        int[] exitStatus = new int[1];
        ProcUtil swlist = new ProcUtil(command);
        // The one-element array is passed to run and its first entry is then read as the exit
        // status; it starts at zero.
        String output = swlist.run(exitStatus);

        // a failed query leaves the bundle information empty
        if (exitStatus[0] != 0) {
            output = null;
        }

        return new BundleInfo(output);
    }

    /**
     * Used to save current product information (version, etc).
     */
    class BundleInfo {
        private String bundleNumber = null;
        private String bundleName = null;
        private String bundleVersion = null;

        public BundleInfo(String swlistOutput) {
            parseInfo(swlistOutput);
        }

        public String getBundleNumber() {
            return this.bundleNumber;
        }

        public String getBundleName() {
            return this.bundleName;
        }

        public String getBundleVersion() {
            return this.bundleVersion;
        }

        private void parseInfo(String output) {
            // Null marks a failed query, so all three fields stay null.
            if (output == null) {
                return;
            }
            // Splits on this JVM's line separator and tries the pattern on each line separately.
            String[] lines = output.split(System.getProperty("line.separator"));
            for (int i = 0; i < lines.length; i++) {
                bundleSwlistMatcher.reset(lines[i]);
                // lookingAt needs a match only from the line's start, and that start must be
                // whitespace, so unindented lines are skipped and any text after the name's run of
                // word characters and spaces is ignored. For "  T2743AA  A.01.00  Agent Bundle"
                // the groups are T2743AA, A.01.00 and Agent Bundle. The loop keeps going after a
                // match, so when several lines match, the last one sets the fields.
                if (bundleSwlistMatcher.lookingAt()) {
                    bundleNumber = bundleSwlistMatcher.group(1);
                    bundleVersion = bundleSwlistMatcher.group(2);
                    bundleName = bundleSwlistMatcher.group(3);
                }
            }
        }
    }
}
