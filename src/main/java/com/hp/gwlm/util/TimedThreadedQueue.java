package com.hp.gwlm.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * TimedThreadedQueue is a version of ThreadedQueue that
 * runs with a timeout.  If the timeout expires, it calls
 * the interrupt() implementation, and
 * an onTimeout() callback.
 */
public abstract class TimedThreadedQueue extends ThreadedQueue {
  private long timeout;
  private TimeoutTask task;
  private Timer timer;

  /**
   * Construct with a thread name and timeout value.
   * The timeout will be in milliseconds.
   */
  public TimedThreadedQueue(String name, long tTimeout) {
    super(name);
    timeout = tTimeout;
  }

  class TimeoutTask extends TimerTask {
    private ThreadedQueue thrQ;
    TimeoutTask(ThreadedQueue queue) {
      thrQ = queue;
    }
    public void run() {
      synchronized (this) {
        if (thrQ != null) {
          thrQ.interrupt();
        }
      }
    }
    public boolean cancel() {
      synchronized (this) {
        thrQ = null;
      }
      return super.cancel();
    }
  }

  /**
   * Implement the abstract process() method to schedule
   * a timeout task that calls interrupt if the timedProcess()
   * method has a long runtime and to call abstract method
   * timedProcess.
   */
  public boolean process(Object item) throws Exception {
    scheduleTimeout();
    boolean result = false;
    try {
      result = timedProcess(item);
    } catch (InterruptedException e) {
      result = onTimeout(item);
    } finally {
      synchronized (this) {
        if (task != null) {
          task.cancel();
          task = null;
        }
      }
      Thread.interrupted();
    }
    synchronized(this) {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
    }
    return result;
  }

  /**
   * Abstract method to be called by process after the timeout has
   * been scheduled.
   */
  public abstract boolean timedProcess(Object item) throws Exception;

  /**
   * Hook that is called if timedProcess() throws InterruptedException.
   * This method has the same return value semantics as
   * ThreadedQueue.process(). This default implementation
   * simply returns true, thus dropping the entry from the queue.
   */
  public boolean onTimeout(Object item) {
    return true;
  }

  /**
   * Cancel any pending timeout and schedule a new one.
   */
  public synchronized void scheduleTimeout() {
    if (task != null) {
      task.cancel();
      task = null;
    }
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    // start the next timeout
    timer = new Timer();
    task = new TimeoutTask(this);
    timer.schedule(task, timeout);
  }
}
