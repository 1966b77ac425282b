package com.hp.gwlm.events;

import com.hp.gwlm.cms.GwlmCmsRemoteObject;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.util.Log;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;

/**
 * EventHandler is essentially a wrapper around an adaptor class 
 * that implements EventAdaptor.
 */
public class EventHandler extends GwlmCmsRemoteObject 
                                                    implements EventHandlerMgr
{ 

        private EventAdaptor adaptor;


        /**
         * Uses the HPSIMadaptor instance as the adaptor.
         */
        public EventHandler() throws RemoteException
        {
                adaptor = HPSIMadaptor.getInstance();
        }

        /**
         * Uses the given class implementing EventAdaptor as the adaptor.
         */
        public EventHandler(EventAdaptor a) throws RemoteException
        {
                adaptor = a;
        }

        /**
         * The remote deliver() passes the event and the calling client's host
         * to the adaptor's deliver() method.
         */
        public void deliver(GwlmEvent ev) throws RemoteException
        {
                assert ev != null;
                String client;
                try{ client = RemoteServer.getClientHost(); }
                catch(Exception e){ client = null; }
                if (adaptor != null)
                    adaptor.deliver(ev, client);
                else
                    Log.severe(MessageKey.EVENT_SEND_ERROR);
        }
        
        
}
