/*
 * Walks MessageKey's declared fields reflectively, looking each key up in the MessageCatalog
 * bundle and parsing its text as a pattern.
 */
package com.hp.gwlm.common;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import junit.framework.TestCase;

/**
 * Every MessageKey constant has a text in the MessageCatalog bundle, and
 * each text is a valid MessageFormat pattern.
 */
public class MessageCatalogTest extends TestCase {

    public void testEveryKeyHasAValidText() throws Exception {
        ResourceBundle bundle =
            ResourceBundle.getBundle("com.hp.gwlm.common.MessageCatalog");
        Field[] fields = MessageKey.class.getDeclaredFields();
        int keys = 0;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType() != MessageKey.class) {
                continue;
            }
            MessageKey key = (MessageKey) fields[i].get(null);
            // The lookup string is toString, so it must match the constant's field name.
            assertEquals(fields[i].getName(), key.toString());
            String text = bundle.getString(key.toString());
            // A malformed pattern makes this constructor throw IllegalArgumentException, failing
            // the test.
            new MessageFormat(text);
            keys++;
        }
        // Guards against the loop passing vacuously by finding too few keys.
        assertTrue(keys > 700);
    }
}
