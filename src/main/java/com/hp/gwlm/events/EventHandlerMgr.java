package com.hp.gwlm.events;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** 
 * EventHandlerMgr is the RMI remote interface of a remote object used inside the GWLM framework to provide delivery of events 
 * from remote systems to the EventHandler on a central CMS/DRD.  The local GWLM only hosts an EventDispatcher which sends events
 * to the CMS/DRD.  
 *
 */

public interface EventHandlerMgr extends java.rmi.Remote
{
        public static final String NAME = "GWLMEventHandlerMgr";
        
    /**
         *
         * Used to deliver an event to an event listener.
         */
    void deliver(GwlmEvent event) throws RemoteException;
    
        
}
