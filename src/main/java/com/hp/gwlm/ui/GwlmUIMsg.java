/*
 * Builds HTML message fragments by wrapping text in span elements whose CSS class marks it as
 * error, warning, info or prompt. An instance collects fragments in one buffer through its append
 * calls, in the order they are called, and getMessage returns everything so far. The static
 * getHTMLMessage helpers build a single fragment without touching any instance.
 */
package com.hp.gwlm.ui;

import com.hp.mx.html.core.MxHtmlUtil;

/****
 * use this class to build a formatted HTML message
 *
 */
public class GwlmUIMsg {
    
    public static final String UI_ERROR = "Error";
    public static final String UI_WARNING = "Warning";
    public static final String UI_INFO = "Info";
    public static final String UI_PROMPT = "Prompt";
    
    private static final String ERROR_CLASS = "<span class='error-display-style'>";
    private static final String WARNING_CLASS = "<span class='warning-display-style'>";
    private static final String INFO_CLASS = "<span class='info-display-style'>";
    private static final String PROMPT_CLASS = "<span class='prompt-display-style'>";
    private static final String CLASS_END = "</span>";
  
    private StringBuffer htmlStr = new StringBuffer();
    
    public GwlmUIMsg(String message) {
	// A message passed here is always styled as an error.
	appendError(message);
    }
    
    public GwlmUIMsg() {        
    }
    
    public String getMessage() {
	return htmlStr.toString();
    }
    
    public void appendError(String message) {
	htmlStr = htmlStr.append(ERROR_CLASS);
	// Entity encoding lets message text containing markup characters show as plain text.
	htmlStr = htmlStr.append(MxHtmlUtil.encodeHtmlEntities(message));
	htmlStr = htmlStr.append(CLASS_END);
    }
    
    public void appendWarning(String message) {
	htmlStr = htmlStr.append(WARNING_CLASS);
	htmlStr = htmlStr.append(MxHtmlUtil.encodeHtmlEntities(message));
	htmlStr = htmlStr.append(CLASS_END);
    }
        
    public void appendBR() {
	htmlStr = htmlStr.append("<BR></BR>");
    }
    
    public static String getHTMLMessage(Exception e) {
	// The message of a GwlmUIException is returned unchanged, without a wrapping span.
	if (e instanceof GwlmUIException) {
	    return e.getMessage();
	}
	return new StringBuffer().append(ERROR_CLASS).append(MxHtmlUtil.encodeHtmlEntities(UiUtils.getMessage(e))).append(CLASS_END).toString();
    }
    
    public static String getHTMLMessage(String message) {
	// Unlike the append methods, this inserts the message without entity encoding.
	return new StringBuffer().append(ERROR_CLASS).append(message).append(CLASS_END).toString();
    }
    
    public static String getHTMLMessage(String message, String style) {
	// Any style other than warning, info or prompt falls back to the error class; a null style
	// throws NullPointerException at equals.
	String sc = ERROR_CLASS;
	if (style.equals(UI_WARNING)) {
	    sc = WARNING_CLASS;
	} else if (style.equals(UI_INFO)) {
	    sc = INFO_CLASS;
	} else if (style.equals(UI_PROMPT)) {
	    sc = PROMPT_CLASS;
	}
	return new StringBuffer().append(sc).append(message).append(CLASS_END).toString();
    }
    
}
