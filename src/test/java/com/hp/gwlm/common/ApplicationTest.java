package com.hp.gwlm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Application refuses a path it cannot stand for.
 */
public class ApplicationTest {

    private static void assertRefused(String path) {
        try {
            new Application(path, new String[] { "alt" });
            fail("path accepted: " + path);
        } catch (GwlmException e) {
            assertEquals(MessageKey.INVALID_APPL_PATH_WRKLD, e.getKey());
        }
    }

    @Test
    public void nullOrBlankPathIsRefused() {
        assertRefused(null);
        assertRefused("");
        assertRefused("   ");
    }

    @Test
    public void missingAltNamesAreEmpty() throws GwlmException {
        assertEquals(0, new Application("/opt/app/bin/*", null).getAltNames().length);
    }
}
