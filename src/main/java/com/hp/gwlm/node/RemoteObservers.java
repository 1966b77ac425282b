package com.hp.gwlm.node;

import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.RemoteObserver;
import com.hp.gwlm.util.TimedThreadedQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Manager for remote observers.
 */
class RemoteObservers {
    private NotifyQueue queue;
    private List/*<RemoteEntry>*/ observers;

    /**
     * Create a new remote observers list.
     */
    RemoteObservers() {
        queue = new NotifyQueue();
        observers = new ArrayList/*<RemoteEntry>*/();
    }
    
    /**
     * Add a remoteObserver to the list, sending a cache of initial data if required
     * @param rmo
     * @param data
     */
    void addObserver(RemoteObserver rmo, ResourceDomainDescriptor[] data) {
    	// The duplicate check and later removal go through RemoteEntry.equals, so a fresh entry
    	// around the same observer is matched by whatever that method treats as equal.
    	RemoteEntry entry = new RemoteEntry(rmo);
    	
        synchronized (observers) {
            if (observers.contains(entry)) {
                Log.fine("Observer " + rmo.toString() + " already added.");
            } else {
                observers.add(entry);
            }
        }
        
        // If we have any data to send, send it
        if((data!= null) && (data.length > 0)){
        	Log.fine("Sending data cache of size: " + data.length);
         
        	// The cache is queued even when the observer was already listed. It is delivered on
        	// the queue thread, outside the list lock, so a slow observer does not block list
        	// changes.
        	queue.enqueue(new QueuePacket(entry, data));	
        }
    }

    /**
     * Delete a remoteObserver from the list
     * @param rmo
     */
    void deleteObserver(RemoteObserver rmo) {
        RemoteEntry entry = new RemoteEntry(rmo);
        
        synchronized (observers) {
            if (! observers.contains(entry)) {
                Log.fine("Observer " + rmo.toString() + " cannot be deleted, not on list.");
            } else {
            	observers.remove(entry);
            }
        }
    }

    /**
     * Get the observers list
     * @return a copy of the observers list
     */
    ArrayList/*<RemoteEntry>*/ getObservers() {
        synchronized (observers) {
            return (ArrayList) ((observers == null)? new ArrayList(): ((ArrayList) observers).clone());
        }
    }

    /**
     * Set the observers list
     * @param observers
     */
    void setObservers(ArrayList observers) {
        synchronized (this.observers) {
            this.observers = observers;
        }
    }

    /**
     * Try to shutdown every remote registered
     * observer, and remove it from the list.
     * @param data piece of data to be notified to every remote observer.
     */
    void shutdownObservers(ResourceDomainDescriptor data) throws NodeException {
        // Every observer is told to shut down and then removed, even when its shutdown call
        // throws. Failures are only logged, and the queue is shut down after the last observer.
        Iterator iter = this.observers.iterator();
        while (iter.hasNext()) {
            try {
                RemoteEntry entry = (RemoteEntry) iter.next();
                entry.getRmo().shutdown(data);

            } catch (Exception e) {
                Log.severe(MessageKey.REMOTE_OBSRV_SHUTDOWN_ERR, new Object[] { e });
                Log.log(Level.SEVERE, e);
            }
            try {
                iter.remove();
            } catch (Exception e) {
                Log.severe(MessageKey.REMOTE_OBSRV_REMOVAL_ERR, new Object[] { e });
                Log.log(Level.SEVERE, e);
            }
        }

        try {
            this.queue.shutdown();
        } catch (Exception e) {
            Log.severe(MessageKey.REMOTE_OBSRV_QUEUE_SHUTDOWN, new Object[] { e });
            Log.log(Level.SEVERE, e);
        }

        this.observers.clear();
    }

    /**
     * Send the passed resource domain descriptor
     * to all remote observers.
     * @param data resource domain description data.
     */
    void notifyObservers(ResourceDomainDescriptor data) {

        Log.fine("Sending Data to " + observers.size() + " Remote Observers");
        
        synchronized (observers) {
            // Null data sends nothing and leaves every entry on the list, including ones that
            // report remove().
            if (data != null) {

                Iterator iter = observers.iterator();
                while (iter.hasNext()) {
                    RemoteEntry entry = (RemoteEntry) iter.next();
                    //kill bad observers
                    if (entry.remove()) {
                        iter.remove();
                    } else {
                        // Each observer gets its own packet holding a one-element array.
                        queue.enqueue(new QueuePacket(entry, new ResourceDomainDescriptor[]{data}));
                    }
                }
            }
        }
    }

    /**
     * One pending delivery of data to one entry. Success is recorded on the entry only after
     * update() returns.
     */
    class QueuePacket {
        private RemoteEntry dest;

        private Object[] data;

        QueuePacket(RemoteEntry dest, Object[] data) {
            this.dest = dest;
            this.data = data;
        }

        void transmit() throws Exception {
            dest.getRmo().update(data);
            dest.transmitSuccess();
        }

        void transmitFailure() {
            dest.transmitFailure();
        }
    }

    class NotifyQueue extends TimedThreadedQueue {
        /**
         * Each packet gets 10000 ms (10 s) before onTimeout counts it as a failed delivery.
         */
        private final static int TIMEOUT_MS = 10000;

        NotifyQueue() {
            super("Resource Domain Observer Queue", TIMEOUT_MS);
        }

        public boolean timedProcess(Object item) throws Exception {
            assert (item instanceof QueuePacket);
            QueuePacket packet = (QueuePacket) item;

            try {
                packet.transmit();
            } catch (IOException e) {
                packet.transmitFailure();
                Log.fine("IO failure on transmit to observer");
            }
            return true;
        }

        public boolean onTimeout(Object item) {
            assert (item instanceof QueuePacket);
            QueuePacket packet = (QueuePacket) item;

            packet.transmitFailure();
            Log.fine("Timeout failure on transmit to observer");

            return true;
        }
    }
}
