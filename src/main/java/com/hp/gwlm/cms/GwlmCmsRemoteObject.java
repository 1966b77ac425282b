/*
 * Base for remote objects in the CMS process: the static block reads the CMS port once per class
 * load, and every object is exported on that port.
 */
package com.hp.gwlm.cms;

import com.hp.gwlm.common.PropertyException;
import com.hp.gwlm.security.GwlmUnicastRemoteObject;
import com.hp.gwlm.util.Log;

import java.rmi.RemoteException;

/** Base class for Remote Objects running in the GWLM CMS process 
 */
public class GwlmCmsRemoteObject extends GwlmUnicastRemoteObject {

    private static int cmsPort = -1;
    static {
        try {
            cmsPort = new CmsPort().get();
        }
        catch ( PropertyException e ) {
            Log.severe( e );
            // Without a readable port no CMS remote object can be exported, so the process exits.
            System.exit( 1 );
        }        
    }

    public GwlmCmsRemoteObject() throws RemoteException{
        super( cmsPort );
    }
}
