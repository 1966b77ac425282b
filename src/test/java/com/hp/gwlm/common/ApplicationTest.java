/*
 * Checks that the Application constructor refuses a null, empty or all-blank path, each with a
 * GwlmException keyed INVALID_APPL_PATH_WRKLD.
 */
package com.hp.gwlm.common;

import junit.framework.TestCase;

/**
 * Application refuses a path it cannot stand for.
 */
public class ApplicationTest extends TestCase {

    private static void assertRefused(String path) {
        try {
            new Application(path, new String[] { "alt" });
            // Reached only if the constructor returns, so any accepted path fails the test.
            fail("path accepted: " + path);
        } catch (GwlmException e) {
            assertEquals(MessageKey.INVALID_APPL_PATH_WRKLD, e.getKey());
        }
    }

    public void testNullOrBlankPathIsRefused() {
        assertRefused(null);
        assertRefused("");
        assertRefused("   ");
    }
}
