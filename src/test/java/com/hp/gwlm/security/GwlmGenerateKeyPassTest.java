package com.hp.gwlm.security;

import junit.framework.TestCase;

import com.hp.gwlm.ToolJvm;

/**
 * The pass-phrase tool: a new pass phrase, and the Base64 form that
 * <code>datastore.properties</code> and <code>gwlm.passphrase</code> hold.
 */
public class GwlmGenerateKeyPassTest extends TestCase {

    public void testNewEncodeDecode() throws Exception {
        String pass = GwlmGenerateKeyPass.generateKeyPass();
        // 20 characters from letters, digits, ? and $.
        assertTrue(pass, pass.matches("[A-Za-z0-9?$]{20}"));
        assertEquals(pass, GwlmGenerateKeyPass.decodeString(GwlmGenerateKeyPass.encodeString(pass)));
        // The encoded form is Base64 with padding.
        assertEquals("Z3dsbQ==", GwlmGenerateKeyPass.encodeString("gwlm"));
        assertNull(GwlmGenerateKeyPass.encodeString(""));
    }

    /** Anything but -new, -encode s or -decode s ends with exit code 1. */
    public void testBadOptions() throws Exception {
        // -encode without its argument exits 1 and prints nothing.
        assertEquals(1, ToolJvm.run(GwlmGenerateKeyPass.class, new String[0],
                                    new String[] { "-encode" }));
        assertEquals("", ToolJvm.output);
        assertEquals(0, ToolJvm.run(GwlmGenerateKeyPass.class, new String[0],
                                    new String[] { "-decode", "Z3dsbQ==" }));
        // trim drops the newline the tool prints.
        assertEquals("gwlm", ToolJvm.output.trim());
    }
}
