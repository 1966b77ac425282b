package com.hp.gwlm.events;

import com.hp.gwlm.cms.CmsPort;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.security.Security;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.ThreadedQueue;
import com.hp.gwlm.util.Utils;

import java.rmi.RemoteException;
import java.util.logging.Level;

/**
 * EventDispatcher provides the internal GWLM event "dispatching" function.  It 
 * queues events on a background thread so that callers posting events are not
 * blocked, and delivers them to the GWLMEventHandlerMgr service on the CMS.
 *
 * The constructor taking a String expects the hostname of the system
 * to which events should be delivered.
 */

public class EventDispatcher
{
        private static DispatchQueue queue = new DispatchQueue();
        private static String cmsHost;
        private static EventHandlerMgr eventHdlr;
        private static boolean sendErrorOnce;

        /**
         * @param hostname The hostname of the CMS/DRD to which events should 
         *                 be delivered.
         */
        public EventDispatcher(String hostname)
        {
                synchronized(EventDispatcher.class)
                {
                        if (hostname != null)
                        {
                                cmsHost = hostname;
                                eventHdlr = null;
                        }
                }
        }

        public EventDispatcher()
        {
        }         

        /**
         * Send is what outside code should call to generate a GWLM Event.
         * @param ev The GwlmEvent object to be sent to the CMS for delivery.
         */
        public final void send(GwlmEvent ev)
        {
                synchronized(EventDispatcher.class)
                {
                        if(queue != null)
                        {
                           if(!EventStore.isFiltered(ev.getType()))
                           {
                             String sev = EventStore.getSeverity(ev.getType());
                             ev.setSeverity(sev);
                             queue.enqueue(ev);
                           }
                        }
                }
        }

        public final void clear()
        {
                synchronized(EventDispatcher.class)
                {
                        if (queue != null)
                                queue.clear();
                }
        }

        public final boolean waitForEventDelivery(long milliseconds)
        {
                synchronized(EventDispatcher.class)
                {
                        if (queue != null)
                        {
                                long deadline = milliseconds 
                                                                + System.currentTimeMillis();
                                while (   (System.currentTimeMillis() < deadline)
                                                && (!queue.isEmpty()) )
                                {
                                        try{ EventDispatcher.class.wait(200); }
                                        catch(InterruptedException e){break;}
                                }
                                return queue.isEmpty();
                        }
                        else
                        {
                                return true;
                        }
                }
        }

        /**
         * Shuts down the dispatch queue, logging how many events were left undelivered.
         */
        static final void shutdown() throws InterruptedException
        {
                int size = 0;
                String cmshost = null;
                synchronized(EventDispatcher.class)
                {
                        if (null != queue)
                        {
                                size = queue.size();
                                if (size != 0) cmshost = cmsHost;
                                queue.shutdown();
                                queue = null;
                        }
                        cmsHost = null;
                        eventHdlr = null;
                }
                if (size != 0) Log.severe(MessageKey.EVENT_DELIVER_ERROR, 
                                                                       new Object[]{new Integer(size), cmshost});
        }

        /**
         * Recreates the dispatch queue if it has been shut down.
         */
        static final synchronized void startup()
        {
                if (null == queue)
                {
                        queue = new DispatchQueue();
                }
        }


        /**
         * Private helper class to route the events from the local queue to 
         * the CMS event handler.
         */
        private static class DispatchQueue extends ThreadedQueue
        {
                private EventHandlerMgr lookupHandler(String host)
                {
                        EventHandlerMgr hdlr = null;
                        try
                        {
                                if (host != null)
                                {
                                   CmsPort port = new CmsPort(Utils.getGwlmNodeProperties());
                                        hdlr = (EventHandlerMgr) 
                                                Security.lookup(host, EventHandlerMgr.NAME, port);
                                   synchronized(EventDispatcher.class)
                                    {
                                        // The lookup succeeded, so re-arm the one-time
                                        // connection error report for the current host.
                                        if (cmsHost.equals(host))
                                            sendErrorOnce = true;
                                    }
                                }
                        } 
                        catch (Exception e)
                        {
                                boolean logit = false;
                                synchronized(EventDispatcher.class)
                                {
                                        if (!cmsHost.equals(host))
                                        {
                                                // It was an error, not a problem of CMS switching
                                                // so log it.
                                                logit = true;
                                        }
                                        else if (sendErrorOnce)
                                        {
                                                // This is the first time we have caught this error
                                                // so log it.
                                                sendErrorOnce = false;
                                                logit = true;
                                        }
                                }
                                if (logit)
                                {
                                        Log.severe(MessageKey.EVENT_CONNECT_ERROR, 
                                                            new Object[]{cmsHost});
                                        Log.log(Level.SEVERE, e);
                                }
                        }
                        return hdlr;
                }

                DispatchQueue()
                {
                        super("gWLM Event Dispatch Thread");
                }

                public boolean process(Object item) throws Exception
                {
                        assert item instanceof GwlmEvent;
                        GwlmEvent event = (GwlmEvent) item;
                        if (null == event) return true;

                        EventHandlerMgr hdlr;
                        String s;
                        synchronized(EventDispatcher.class)
                        {
                                hdlr = eventHdlr;
                                s = cmsHost;
                        }
                        while (null == hdlr)
                        {
                                hdlr = lookupHandler(s);
                                if (hdlr == null)
                                {
                                    // no CMS known or reachable yet: retry in a while
                                    Thread.sleep(1000);
                                    return false;
                                }
                                // Now enter synchronized block to catch if someone else
                                // relooked up, or changed the cmsHost...
                                synchronized(EventDispatcher.class)
                                {
                                        assert null == eventHdlr :
                                                            "Another thread set the event handler!";
                                        if (s == cmsHost)
                                        {
                                                eventHdlr = hdlr;
                                        }
                                        else
                                        {
                                                s = cmsHost;
                                                hdlr = eventHdlr;
                                        }
                                }
                        }
                        assert null != hdlr : "Expected to have an event handler";


                        try
                        {
                                hdlr.deliver(event);
                                return true;
                        }
                        catch (RemoteException re)
                        {
                                Log.log(Level.SEVERE, re);
                                synchronized(EventDispatcher.class)
                                {
                                        if (hdlr == eventHdlr)
                                        {
                                                eventHdlr = null;
                                        }
                                }
                        }
                        return false;
                }
        }
}
