/*
 * Stand-in for HP Systems Insight Manager's HTML helpers
 * (com.hp.mx.html.core.MxHtmlUtil), which no package registry serves.
 * Only the members gWLM calls.
 */
package com.hp.mx.html.core;

/**
 * HTML helpers.
 */
public class MxHtmlUtil {

    private MxHtmlUtil() {
    }

    /**
     * Encodes the characters that are markup in HTML (&amp; &lt; &gt; " ')
     * as entities, so the text shows as written.
     *
     * @param text the text, may be null
     * @return the encoded text ("" for null)
     */
    public static String encodeHtmlEntities(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':  sb.append("&amp;");  break;
            case '<':  sb.append("&lt;");   break;
            case '>':  sb.append("&gt;");   break;
            case '"':  sb.append("&quot;"); break;
            case '\'': sb.append("&#39;");  break;
            default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
