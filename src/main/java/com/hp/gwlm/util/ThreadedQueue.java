package com.hp.gwlm.util;

import java.util.LinkedList;
import java.util.logging.Level;

/**
 * ThreadedQueue provides a queueing mechanism for scheduling
 * tasks to be executed on a separate thread.
 */
public abstract class ThreadedQueue {

	/**
	 * This list is also the monitor guarding threadStop and threadRunning.
	 */
	private LinkedList queue = new LinkedList();

    private boolean threadStop, threadRunning;

    private int maxNumQueued;

    private String name;

    private BackgroundThread thr;

    public ThreadedQueue(String threadName) {
        this(threadName, 2000);
    }

    public ThreadedQueue(String threadName,int maxQueued) {
        this.maxNumQueued=maxQueued;
        name=threadName;
        thr=new BackgroundThread();
        thr.setDaemon(true);
        thr.setName(name);
        thr.start();

        synchronized(queue) {
            // Timed wait plus isAlive() keeps the constructor from blocking forever if the thread
            // dies before setting threadRunning.
            while((!threadRunning)&&thr.isAlive()) {
                try {
                    queue.wait(1000);
                }
                catch(InterruptedException e) {}
            }
        }
        // test that the created thread in fact started.
        assert thr.isAlive()
            : "ThreadedQueue: Created thread failed to start!";
    }

    private class BackgroundThread extends StopableThread {

        public void doRun() throws InterruptedException {
            synchronized(queue) {
                threadRunning=true;
                queue.notify();
            }
            try {
                loop();
            }
            finally {
                synchronized(queue) {
                    threadRunning=false;
                    queue.notifyAll();
                }
            }
        }

        private void loop() throws InterruptedException {

            for(;;) {
                Object item=null;

                // get the next object to be processed, or end the thread.
                synchronized(queue) {
                    while((!threadStop)&&(queue.size()==0)) {
                        try {
                            queue.wait();
                        }
                        catch (java.lang.InterruptedException ie) {
                            Log.log(Level.FINE, ie);
                        }
                    }
                    if (threadStop) {
                        break;
                    }

					// leave the item at the head until it is processed
					item=queue.getFirst();

                }

                // process an entry from the queue
                try {
                    boolean done=false;
                    if (item!=null) done=process(item);
                    // A false result leaves the item at the head, so it is retried on the next
                    // pass with no delay.
                    if ((!done)||threadStop) continue;

                    // done: remove the processed item from the front of the queue
                    synchronized(queue) {
                        if (!threadStop) {
                        	// Identity check because clear() or other changes during process() may
                        	// have removed this item or changed the head, and the new head must
                        	// not be dropped.
                        	if (item==queue.getFirst()) {
								queue.removeFirst();
                        	}
                        }
                        else {
                            break;
                        }
                    }
                }
                
                catch (java.lang.InterruptedException ie) {
                	// An interrupted process() leaves the item at the head to be retried.
                	Log.log(Level.FINE, ie);
                	continue;
                }
                
                catch (Throwable e) {
                	Log.log(Level.FINE, e);
                    // move the failed item to the end of the queue
                    synchronized(queue) {
                        if (!threadStop) {
                            // A failed item goes to the tail so the items behind it are processed
                            // before it is retried.
                            if (item==queue.getFirst()) {
									Object head = queue.removeFirst();
                            	queue.addLast(head);
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
            }
        }

        public void onShutdown() {
            assert ! threadRunning : "The BackgroundThread should consider itself shutdown";
            if (!isEmpty()) {
                Log.fine("Queue non-empty on thread exit.  " +
                    "Thread name: " + name);
            }
        }
    }

    public final int size() {
        synchronized(queue) {
            return queue.size();
        }
    }

    public final void enqueue(Object item) {
        assert (item != null) : "Enqueue of a null item!";
        boolean logFullQueue = false;
        synchronized(queue) {
            // When full, the item is dropped rather than blocking the caller.
            if (queue.size() < maxNumQueued) {
                queue.addLast(item);
                queue.notifyAll();
            }
            else {
                // With a limit of zero or less nothing is ever queued, and that case is not
                // logged.
                if (queue.size() != 0) { // avoid the queuesize=0 case
                    logFullQueue = true;
                }
            }
        }
        if (logFullQueue) {
            // thr is null after shutdown, giving "Unknown thread".
            String threadName = thr == null? "Unknown thread" : name;
            Log.fine("Item dropped on enqueue, due to full queue.  " +
                        "Thread name: " + threadName);
        }
    }

    public final void clear() {
        synchronized(queue) {
            queue.clear();
        }
    }

    public final boolean isEmpty() {
        synchronized(queue) {
            return (queue.size()==0);
        }
    }

    protected void interrupt() {
        synchronized(queue) {
            if (threadRunning) thr.interrupt();
        }
    }

    /**
     * Return true to have the item removed, false to retry it; throwing moves it to the end of the
     * queue.
     */
    public abstract boolean process(Object obj)                                throws Exception;

	/**
	 * Graceful thread shutdown.
	 * Signals the background thread to stop and waits up to one second
	 * for it to finish; after that the thread is shut down through
	 * StopableThread.shutdown(). If a shutdown is already in progress,
	 * this method waits until the background thread has stopped.
	 */
	public final void shutdown() throws InterruptedException {
		BackgroundThread toStop=null;
		
		synchronized(queue) {
			if (threadRunning) {
				if (!threadStop) {

					threadStop=true;
					queue.notifyAll();

					long timeout=System.currentTimeMillis()+1000;
					while(threadRunning) {
						long waittime=timeout-System.currentTimeMillis();
						if (waittime<=0) {
							toStop=thr;
							break;
						}
						queue.wait(waittime);
					}
					// The reference is cleared even on timeout; toStop keeps it for the forced
					// shutdown.
					thr=null;
				}
				else {
					// we're a second thread, just wait
					// until shutdown complete.
					while(threadRunning) {
						queue.wait();
					}
				}
			}
		}
		if (toStop!=null) {
			// Called outside the lock so the background thread can take the monitor in its finally
			// block.
			toStop.shutdown(1000);
		}
	}
}
