package com.hp.gwlm.node;

import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.security.SecurityPort;
import com.hp.gwlm.util.Utils;

/** Port used for
 *  NodeMgr security.
*/
public class NodePort extends SecurityPort {

	static final int DEFAULT_PORT = 9617;

	static final String PORT_PROPERTY = "com.hp.gwlm.node.port";

	private static int port = -1;

    /**
     * Get the NodeMgr port.
     * @return the currrent port for the node mgr
     */
    public int get () throws PropertyException {
    	return getPort();
    }

    /**
     * Reads the port from the node properties on first use.
     * @return port
     */
    private synchronized static int getPort() throws PropertyException {
		
    	if (port < 0) 
    		port = getPortInternal(Utils.getGwlmNodeProperties(),
						PORT_PROPERTY, DEFAULT_PORT);

    	return port;
	}

	
}
