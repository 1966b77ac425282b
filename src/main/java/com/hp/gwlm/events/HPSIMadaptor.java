/*
 * Sends GwlmEvent objects to a management server through the Mxpi SOAP client, using a lazily
 * created single instance. getInstance builds the adaptor, which may set JVM SSL system
 * properties, creates the client for the local host and tries to log on with growing pauses.
 * deliver hands an event's severity and XML lines to addEvent. addEvent resolves the target node
 * name, retries after remote errors by logging on again, and reports a failure only once until the
 * next successful logon.
 */
package com.hp.gwlm.events;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;
import com.hp.mx.soap.v5_0.client.MxpiEZNode;
import com.hp.mx.soap.v5_0.client.MxpiGetNodesResults;
import com.hp.mx.soap.v5_0.client.MxpiMain;
import com.hp.mx.soap.v5_0.client.MxpiMainFactory;
import com.hp.mx.soap.v5_0.client.MxpiPartnerLibrary;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.logging.Level;

public class HPSIMadaptor implements EventAdaptor
{
    private MxpiMain mxpiMain;

    private String logonToken;

    /**
     * Created on the first getInstance call; it stays null if construction threw, so later calls
     * try again.
     */
    private static HPSIMadaptor instance;

    /**
     * Pause in milliseconds before the next attempt, multiplied by NAP_MULTIPLIER after each
     * failure.
     */
    private static final int NAP_TIME      = 30000;
    private static final int NAP_MULTIPLIER = 3;
    private static final int CONNECT_RETRIES = 3;

    /**
     * Static, so an add failure is reported once; each successful logon resets it.
     */
    private static boolean loggedEventAddError = false;

    private static final String HPSIM_EVENT_TYPE  = "gWLM";

    private static final String HPSIM_EVENT_STATE = "ACTIVE";
    
    /**
     * Logon failures do not throw: after CONNECT_RETRIES attempts the adaptor keeps a null token
     * and logs the last error. Failed attempts sleep 30 s, 90 s, then 270 s, 390 s in all, and
     * since getInstance is synchronized its other callers wait meanwhile.
     */
    private HPSIMadaptor() throws Exception
    {
	int napTime = NAP_TIME;
	Exception e = null;

	// Set only when a pass phrase exists; the JVM's default SSL setup reads these properties.
	if (Security.getPassPhrase() != null) {
	System.setProperty("javax.net.ssl.keyStore",         Security.getKeyStorePath());
	System.setProperty("javax.net.ssl.trustStore",       Security.getTrustStorePath());
	System.setProperty("javax.net.ssl.keyStorePassword", Security.getPassPhrase());
	System.setProperty("javax.net.ssl.trustStorePassword",Security.getPassPhrase());
	}
	

	mxpiMain = MxpiMainFactory.create(
	    0,
	    InetAddress.getLocalHost().getHostName(), 
	    50002,
	    true);

	// Stops as soon as logon has stored a token.
	for (int i=0; logonToken==null && i<CONNECT_RETRIES; ++i) {
	    try {
		logon();
	    } catch (Exception le) {
		Log.log(Level.FINE, le);            
		try {
		    Thread.sleep(napTime);
		} catch (InterruptedException ie) {}
		napTime *= NAP_MULTIPLIER;
		e = le;
	    } 
	}

	if( logonToken==null ) {
	    Log.severe(MessageKey.EVENT_AUTHENTICATE_ERROR, new Object[] {e});
	}
    }

    /**
     * Synchronized like addEvent, so a re-logon cannot overlap an add on the same instance.
     */
    private synchronized void logon() throws Exception
    {
	logonToken = ((MxpiPartnerLibrary)mxpiMain).logonAsRoot(""); 
	loggedEventAddError = false;
    }

    static synchronized HPSIMadaptor getInstance()
    {
	if (instance==null) {
	    try {
		instance = new HPSIMadaptor();
	    } catch (Exception e) {
		Log.warning(MessageKey.EVENT_AUTHENTICATE_ERROR, new Object[] {e});
	    }
	}
	return instance;
    }

    /**
     * Returns the local host name up to its first dot, e.g. "node1.example" gives "node1"; this is
     * the fallback node.
     */
    private String getCMSNode() throws UnknownHostException{
        // strip the domain from the host name if it exists
    	String host = InetAddress.getLocalHost().getHostName();
        int idx = host.indexOf('.');
        // if we found something, strip everything but the name
        host = (idx != -1) ? host.substring(0, idx) : host;

        return host;
    }
    
    /**
     * Returns the node name the server reports for host, keeping the server's letter case. Falls
     * back to the local short name when host is null, on a RemoteException, when faults are
     * reported, or when the result is empty or its first node is null.
     */
    private String getEventNode(String host) throws UnknownHostException{

        // if we come in blank or the node is not SIM managed then we'll just use the CMS name.
    	// node pointers are case sensitive, so match the case in SIM
    	if( host==null )
    		return getCMSNode();

    	String[] nodes= new String[1];
    	nodes[0] = host;
    	MxpiGetNodesResults nodeResult;
		try {
			nodeResult = mxpiMain.getNodes(logonToken, nodes);
		} catch (RemoteException e) {
	        return getCMSNode();
		}
		MxpiEZNode[] ezNodes = nodeResult.getNodes();
		if( nodeResult.getFaults()!=null ||
				ezNodes.length==0 ||
				ezNodes[0]==null ) {
	        return getCMSNode();
		}
		
        return ezNodes[0].getName();
    }

    /**
     * Every event goes out with the same type and state constants; only the severity, data and
     * host vary.
     */
    public void deliver( GwlmEvent event, String eventHost )
    {
	addEvent( HPSIM_EVENT_TYPE,
		  event.getSeverity(),
		  HPSIM_EVENT_STATE,
		  event.getExtendedData(),
		  eventHost );
    }

    /**
     * The loop goes on while ret is non-null, so a null result from mxpiMain.addEvent counts as
     * success. A RemoteException triggers a re-logon, and the loop sleeps and grows the pause only
     * if that logon fails. Any other exception ends the loop at once. If ret is still non-null at
     * the end, the error is logged unless it was already logged since the last logon.
     */
    private synchronized void addEvent( String eventType, String eventSeverity, String eventState, String[] eventExtendedData, String eventHost)
    {
	int napTime = NAP_TIME;
	String ret = "";
	for (int i=0; ret!=null && i<CONNECT_RETRIES; ++i) {
	    try {
		ret = mxpiMain.addEvent( logonToken,
				         getEventNode(eventHost),
				         eventType,
				         eventSeverity,
				         eventState, 
				         eventExtendedData);
	    } catch (RemoteException e) {
		Log.log(Level.FINE, e);

		try {	
		    logon();
		} catch (Exception le) {
		    Log.log(Level.FINE, le);            
		    try {
			Thread.sleep(napTime);
		    } catch (InterruptedException ie) {}
		    napTime *= NAP_MULTIPLIER;
		} 
	    }
	    catch (Exception e) {
		Log.log(Level.SEVERE, e);
		break;
	    }

	}
			 
	if (null != ret && !loggedEventAddError) {
	    Log.severe(MessageKey.EVENT_ADD_ERROR);
	    loggedEventAddError = true;
	}
    }
}
