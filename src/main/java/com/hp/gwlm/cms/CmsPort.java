package com.hp.gwlm.cms;

import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.security.SecurityPort;
import com.hp.gwlm.util.Utils;

/**
 * CmsPort retrieves the port number for CMS RMI
 */
public class CmsPort extends com.hp.gwlm.security.SecurityPort {
    
    /**
     * Default CMS port number.
     */
    public static final int DEFAULT_PORT = 9618;
    
    /**
     * CommunicationPort Property for the CMS.
     */
    public static final String PORT_PROPERTY = "com.hp.gwlm.cms.port";
    
    private static int port = -1;
    
    private String propsFile;
    
    /**
     * Constructs a CMS port with the default CMS properties file.
     */
    public CmsPort() {
        this( Utils.getGwlmCMSProperties() );
    }
    
    /**
     * Constructs a CMS port reading the given properties file.
     */
    public CmsPort( String pFile ) {
        this.propsFile = pFile;
    }
    
    /**
     * Get the port number for the CMS.
     * @return the port number
     * @throws PropertyException
     */
    public int get() throws PropertyException {
        return getPort( propsFile );
    }
    
    static void setPortForUnitTest(int portNumber) {
        port = portNumber;
    }

    private static synchronized int getPort( String propsFile )
    throws PropertyException {
        if ( port < 0 ) { 
            port = getPortInternal( propsFile, PORT_PROPERTY, DEFAULT_PORT );
        }
        return port;
    }
}
