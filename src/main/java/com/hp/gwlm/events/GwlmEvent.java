/*
 * Represents one event as a type, a severity that starts as INFORMATIONAL, and extended data: an
 * array of strings that together form a small XML document. The main constructor builds that
 * document in a fixed element order, resolving labels and messages through Utils.getMessageText
 * and escaping the supplied values. The shorter constructors pass null for the sections they leave
 * out. HPSIMadaptor forwards getSeverity and getExtendedData, and EventStore looks up a severity
 * by getType.
 */
package com.hp.gwlm.events;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Utils;

import java.io.Serializable;
import java.util.Vector;

public class GwlmEvent implements Serializable
{
    /**
     * Protected, so classes in the same package such as EventStore can use them; with assertions
     * enabled, setSeverity accepts only these four.
     */
    protected static final String CRITICAL      = "CRITICAL";
    protected static final String MAJOR         = "MAJOR";
    protected static final String MINOR         = "MINOR";
    protected static final String INFORMATIONAL = "INFORMATIONAL";

    private String   type;
    private String   severity;
    private String[] extended;

    private static final long serialVersionUID = 7934471939983158573L;

    /**
     * Stores the given extended data as is, without building or checking any XML.
     */
    protected GwlmEvent(String evtype, String[] edata)
    {
	type     = evtype;
	severity = INFORMATIONAL;
	extended = edata;
    }

    /**
     * Each nullable section (srdName, wkldName, hostName, ex, suggMsg, machMsg) adds a label
     * element and a value element only when it is non-null; the title and the information pair are
     * always present. Labels come from message keys, while values pass through escapeXml.
     */
    public GwlmEvent(String evtype,
		     MessageKey title,
		     String srdName, String wkldName, 
		     MessageKey hostLabel, String hostName,
		     MessageKey infoMsg, Object[] infoArgs,
		     Throwable ex,
		     MessageKey suggMsg, Object[] suggArgs,
		     MessageKey machMsg, Object[] machArgs)
    {
	type  = evtype;
	severity = INFORMATIONAL;	
	
	// 18 is the most lines possible: the declaration, <event>, the title, six label/value pairs
	// and </event>; with every optional part null there are 10.
	Vector v = new Vector(18);
	v.add("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
	v.add("<event>");

	String titleStr = Utils.getMessageText(title);
	v.add(new StringBuffer().append("<labelTitle>").append(titleStr).append("</labelTitle>").toString());

	if( null!=srdName ) {
	    String srdLabel = Utils.getMessageText(MessageKey.LABEL_SHARED_RESOURCE_DOMAIN);
	    v.add(new StringBuffer().append("<labelName>").append(srdLabel).append("</labelName>").toString());
	    v.add(new StringBuffer().append("<sysName>").append(escapeXml(srdName)).append("</sysName>").toString());
	}

	if( null!=wkldName ) {
	    String lwkldLabel = Utils.getMessageText(MessageKey.LABEL_WORKLOAD);
	    v.add(new StringBuffer().append("<labelIPAddress>").append(lwkldLabel).append("</labelIPAddress>").toString());
	    v.add(new StringBuffer().append("<sysIPAddress>").append(escapeXml(wkldName)).append("</sysIPAddress>").toString());
	}

	// Whether this pair appears depends on hostName alone; hostLabel only supplies the label text.
	if( null!=hostName ) {
	    String lhostLabel = Utils.getMessageText(hostLabel);
	    v.add(new StringBuffer().append("<labelMACAddress>").append(lhostLabel).append("</labelMACAddress>").toString());
	    v.add(new StringBuffer().append("<sysMACAddress>").append(escapeXml(hostName)).append("</sysMACAddress>").toString());
	}

	String infoLabel = Utils.getMessageText(MessageKey.LABEL_INFORMATION);
	v.add(new StringBuffer().append("<labelLongDescription>").append(infoLabel).append("</labelLongDescription>").toString());
	String info = Utils.getMessageText(infoMsg, infoArgs);
	v.add(new StringBuffer().append("<sysLongDescription>").append(escapeXml(info)).append("</sysLongDescription>").toString());

	if( null!=ex ) {
	    String expLabel = Utils.getMessageText(MessageKey.LABEL_EXCEPTION);
	    v.add(new StringBuffer().append("<labelCompName1>").append(expLabel).append("</labelCompName1>").toString());
	    v.add(new StringBuffer().append("<sysCompName1>").append(escapeXml(ex.toString())).append("</sysCompName1>").toString());
	}

	if( null!=suggMsg ) {
	    String suggLabel = Utils.getMessageText(MessageKey.LABEL_SUGGESTED_ACTION);
	    v.add(new StringBuffer().append("<labelCompName2>").append(suggLabel).append("</labelCompName2>").toString());
	    String sugg = Utils.getMessageText(suggMsg, suggArgs);
	    v.add(new StringBuffer().append("<sysCompName2>").append(escapeXml(sugg)).append("</sysCompName2>").toString());
	}

	if( null!=machMsg ) {
	    String machLabel = Utils.getMessageText(MessageKey.LABEL_MACHINE_DATA);
	    v.add(new StringBuffer().append("<labelCompName3>").append(machLabel).append("</labelCompName3>").toString());
	    String mach = Utils.getMessageText(machMsg, machArgs);
	    v.add(new StringBuffer().append("<sysCompName3>").append(escapeXml(mach)).append("</sysCompName3>").toString());
	}


	v.add("</event>");

	// Copies the Vector in insertion order, so the array order is the document order.
	String[] edata = new String[v.size()];
	for (int i=0; i<v.size(); ++i) {
	    edata[i] = (String)v.get(i);
	}
	extended = edata;
    }

    /**
     * Leaves out the exception and machine-data sections.
     */
    public GwlmEvent(String evtype, MessageKey title, String srdName, String wkldName, MessageKey hostLabel, String hostName, MessageKey infoMsg, Object[] infoArgs,
		     MessageKey suggMsg, Object[] suggArgs)
    {
	this(evtype, title, srdName, wkldName, hostLabel, hostName, infoMsg, infoArgs, null, suggMsg,suggArgs,null,null);
    }

    /**
     * Leaves out the exception, suggested-action and machine-data sections by going through the
     * ten-argument form.
     */
    public GwlmEvent(String evtype, MessageKey title, String srdName, String wkldName, MessageKey hostLabel, String hostName, MessageKey infoMsg, Object[] infoArgs)
    {
	this(evtype, title, srdName, wkldName, hostLabel, hostName, infoMsg, infoArgs, null, null);
    }

    /**
     * Adds only the exception section; the suggested-action and machine-data sections are left
     * out.
     */
    public GwlmEvent(String evtype, MessageKey title, String srdName, String wkldName, MessageKey hostLabel, String hostName, MessageKey infoMsg, Object[] infoArgs, Throwable ex)
    {
	this(evtype, title, srdName, wkldName, hostLabel, hostName, infoMsg, infoArgs, ex, null, null, null, null);
    }

    /**
     * Replaces the five XML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. String.valueOf turns null into the text "null" instead of failing.
     */
    private static String escapeXml(String s)
    {
	String t = String.valueOf(s);
	StringBuffer sb = new StringBuffer(t.length());
	for (int i=0; i<t.length(); ++i) {
	    char c = t.charAt(i);
	    switch (c) {
	    case '&':  sb.append("&amp;");  break;
	    case '<':  sb.append("&lt;");   break;
	    case '>':  sb.append("&gt;");   break;
	    case '"':  sb.append("&quot;"); break;
	    case '\'': sb.append("&apos;"); break;
	    default:   sb.append(c);
	    }
	}
	return sb.toString();
    }

    public String getSeverity()
    {
	return severity;
    }

    /**
     * The assert is evaluated only when assertions are enabled; otherwise any value is stored
     * unchecked.
     */
    public void setSeverity(String evseverity)
    {
	assert(evseverity.equals(INFORMATIONAL) ||
	       evseverity.equals(CRITICAL)      ||
	       evseverity.equals(MAJOR)         ||
	       evseverity.equals(MINOR))        : "Unexpected severity " + evseverity;

	severity = evseverity;
    }

    public String getType()
    {
	return type;
    }

    /**
     * Returns the stored array itself, which HPSIMadaptor passes on unchanged.
     */
    public String[] getExtendedData()
    {
	return extended;
    }

    @Override public String toString()
    {
	return new StringBuffer().append("GwlmEvent: ").append(type).toString();
    }

}
