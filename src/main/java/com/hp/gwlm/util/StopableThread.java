package com.hp.gwlm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * An abstract base class for threads that can cleanly
 * shut themselves down.
 *
 * <p>A stopable thread runs doRun() until it returns or until it is
 * shut down by a call to shutdown() in another thread.
 * When a StopableThread is shut down, onShutdown() is called.
 *
 * <p>Classes that extend StopableThread should look something like
 * this:<pre>
 *   class MyThr extends StopableThread {
 *      public void doRun() throws InterruptedException {
 *          loop {
 *           ...
 *              [<i>call shutdown-safe methods such as lockedSleep()</i>]
 *           ...
 *          }
 *      }
 *      public void onShutdown() {
 *          [runs when the doRun thread is stopped]
 *      }
 *   }
 * </pre>
 *
 * <p>Subclasses should wait through shutdown-safe methods such as
 * lockedSleep(), which returns false once a shutdown has been requested.
 * StopableThread manages its own shutdown flag rather than relying only
 * on Java interruption.
 */

public abstract class StopableThread extends Thread {

    /**
     * Set to true when shutdown() is called.
     */
    private boolean threadIsShutdown = false;

    /**
     * Set to true when run() is executed.
     */
    private boolean threadIsStarted = false;

    /**
     * Set to true when doRun() calls lockedSleep() and no longer
     * true once lockedSleep returns.
     */
    private boolean threadIsSleeping = false;

    /**
     * A list of StopableThreads that are presently running.
     */
    private static List registeredThreads = new ArrayList();

    /**
     * The heart of the class.  Subclasses have to implement this
     * in order to put something interesting in a StopableThread.
     */
    public abstract void doRun() throws InterruptedException;

    /**
     * Runs doRun() while the thread is registered.  If the thread
     * was shut down or interrupted, onShutdown() is called and the
     * shutdown is acknowledged.
     *
     * @see #shutdown(long)
     * @see #lockedSleep(long)
     */
    public final void run() {

        // Signal that the thread has started.
        synchronized (this) {
            threadIsStarted = true;
            this.notifyAll();
        }

        /**
         * Add this thread to the default registry.
         */

        registerSelf(this);

        try {
            doRun();
        } catch (java.lang.InterruptedException e) {
            // An interruption of doRun() is treated as a shutdown request.
            synchronized (this) {
                threadIsShutdown = true;
            }
        }
        catch (Throwable t) {
            Log.log(Level.FINE, t);
        }

        synchronized (this) {
            if (Thread.interrupted() || this.isShutdown()) {
                this.onShutdown();

                // If shutdown() is waiting on this object, ack the shutdown.
                this.ackShutdown();
            }
        }

        /**
         * Remove this thread from the default registry.
         */

        deregisterSelf(this);
    }

    /**
     * Called by run(), while holding this object's lock, when the
     * thread ends after a shutdown request or an interruption.
     * The cleanup of the thread should be done here.
     */
    public abstract void onShutdown();

    /**
     * Requests a clean shutdown of this StopableThread and waits for it.
     *
     * <p>Waits until the thread has started and returns at once if it has
     * already ended. Otherwise sets the shutdown flag, interrupts the
     * thread if it is in lockedSleep(), and waits up to cleanTimeout
     * milliseconds for run() to acknowledge the shutdown. If it has not,
     * the thread is interrupted and this method waits up to hardTimeout
     * milliseconds more.
     *
     * @param cleanTimeout number of milliseconds to wait for the thread
     * to run onShutdown().
     *
     * @param hardTimeout number of milliseconds to wait for the thread
     * to stop after it has been interrupted.
     *
     * @see StopableThread#doRun()
     */
    private void shutdown(long cleanTimeout, long hardTimeout)
        throws InterruptedException {

    	assert Thread.currentThread() != this;
    	assert cleanTimeout > 0;

    	// Wait until the thread has started; return if it has already ended.
    	synchronized (this) {
    		while (!this.isStarted()) {
    			this.wait(200);
    		}
    		assert this.isStarted();
    		if (!this.isAlive()) return;
    	}

    	// Request clean shutdown of run()'s execution stack:
    	synchronized (this) {

    		// Another thread has already requested shutdown.
    		if (this.isShutdown()) {
    			// Wait until notified of the acknowledgement.
    			this.wait(0);
    			// Expect the other thread to handle the shutdown
    			// of this thread.
    			return;
    		}

    		// First, set the shutdown flag.
    		threadIsShutdown = true;

    		if (this.isSleeping()) {
    			// The thread is in lockedSleep(); the interrupt
    			// wakes it up.
    			this.interrupt();
    		}
    		// wait for clean exit of run() indicated by threadIsShutdown==false.
    		this.wait(cleanTimeout);
    	}

    	// If the shutdown was not acknowledged, try to force it.
    	synchronized (this) {
    		if (this.isShutdown()) {
    			this.interrupt();
    			// Wait up to hardTimeout ms for the thread to stop.
    			this.wait(hardTimeout);
    		}
    	}
    }

    /**
     * Call shutdown with a hardTimeout of 500 milliseconds.
     *
     * @param cleanTimeout number of milliseconds to wait for the thread
     * to run onShutdown() before it is interrupted.
     */
    public final void shutdown(long cleanTimeout) throws InterruptedException {
        shutdown(cleanTimeout, 500);
    }

    /**
     * Gets a value of threadIsStarted.
     *
     * @see #run()
     */
    protected final boolean isStarted() {
        return threadIsStarted;
    }

    /**
     * Gets a value of threadIsSleeping.
     *
     * @see #lockedSleep(long)
     */
    protected final boolean isSleeping() {
        return threadIsSleeping;
    }

    /**
     * Gets a value of threadIsShutdown.
     *
     * @see #shutdown(long)
     */
    protected final boolean isShutdown() {
        return threadIsShutdown;
    }

    /**
     * Sleeps for the given time unless a shutdown has been requested.
     *
     * <p>A StopableThread can handle a shutdown request during lockedSleep,
     * since shutdown() interrupts a thread that is in lockedSleep.
     *
     * @param timeout if timeout is <= 0 lockedSleep never sleeps.
     *
     * @return false if a shutdown was requested or the sleep was
     * interrupted; true otherwise.
     */
    protected final boolean lockedSleep(long timeout) {

        //    signal the fact that lockedSleep() is sleeping
            synchronized (this) {
                if (this.isShutdown())
                    return false;
                assert ! this.threadIsSleeping;
                this.threadIsSleeping = true;
            }
            try {
                // Do the sleep.
                if (timeout > 0) {
                    Thread.sleep(timeout);
                }
            } catch (InterruptedException e) {
                // The sleep was interrupted.
            synchronized (this) {
                assert this.threadIsSleeping;
                this.threadIsSleeping = false;
            }
                return false;
        }
        // Done sleeping: reset threadIsSleeping and check whether
        // a shutdown was requested meanwhile.
        synchronized (this) {
            this.threadIsSleeping = false;
            if (this.isShutdown()) return false;
        }
        return true;
    }

    /**
     * Notify shutdown() that the thread has finished stopping.
     *
     * Waiting threads awoken by this method should be
     * prepared to wake up early.
     */
    private void ackShutdown() {
        synchronized (this) {
            // The StopableThread just changed
            threadIsShutdown = false;
            // Notify every waiter that something happened.
            // One waiter is expecting a confirmed shutdown.
            this.notifyAll();
        }
    }

    /**
     * Adds this thread to a list of registered threads so that they can
     * be shut down all at once.
     */
    private static void registerSelf(Thread t) {
    	synchronized( registeredThreads ) {
            registeredThreads.add( t );
        }
    }

    /**
     * Removes this thread from the list of registered threads.
     */
    private static void deregisterSelf(Thread t) {
    	synchronized( registeredThreads ) {
            registeredThreads.remove( t );
        }
    }

    /**
     * Shutdown all of the StopableThreads that are still running.
     */
    protected static final void shutdownAllThreads() {
       for (;;) {
           StopableThread t = null;
           synchronized(registeredThreads) {
               if (registeredThreads.isEmpty()) return;
               // get the oldest stopable thread:
               t = (StopableThread)registeredThreads.remove(0);
           }
           try {
               // call shutdown on the thread
               t.shutdown(200);
           } catch (java.lang.InterruptedException e) {
               Log.log(Level.FINE, e);
           }
       }
   }

    /**
    * Return a count of the registered threads.
    */
   protected static final int registeredThreadCount() {
       synchronized( registeredThreads ) {
           return registeredThreads.size();
       }
   }
}
