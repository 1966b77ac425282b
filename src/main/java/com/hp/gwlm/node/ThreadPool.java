/*
 * Keeps a pool of worker threads that each run one submitted Runnable at a time and are then
 * reused. getThread takes the head of the free list if its queue is empty, or otherwise creates a
 * new worker, and records it in the in-use set; submit then enqueues the task on it. When the task
 * ends, process calls release, which moves the worker back to the free list. shutdown stops every
 * worker in both collections, after which getThread returns null and submit returns false.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.util.ThreadedQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ThreadPool {

  /**
   *  This class encapsulates a {@link ThreadedQueue},
   *  allows to reuse it several times.
   */
  class PoolThread {

    private class ActionThread extends ThreadedQueue {

     ActionThread(String aThdName) {
      super(aThdName, 1);
     }

      public boolean process(Object obj) throws Exception {
        try {
          ((Runnable) obj).run();

        } finally {
          // Placed in finally so that a task that throws still returns its worker to the free
          // list.
          PoolThread.this.release();
        }

        return true;
      }
    }

    private ActionThread myThd = null;

    PoolThread() {
      // Names run poolName-0, poolName-1 and so on; the counter is only increased from
      // synchronized getThread.
      myThd = new ActionThread(poolName + "-" + threadCount++);
    }

    void release() {
      releaseThread(this);
    }

    boolean isRunning() {
      // A worker counts as busy while its queue holds anything.
      return !myThd.isEmpty();
    }

    void shutdown() {
      try {
        myThd.shutdown();
      } catch (InterruptedException e) {
        // ignore
      }
    }

    /**
     * Runs the given task in this thread.
     * If this thread is busy returns false.
     * @return true if the thread could run the task.
     */
    boolean run(Runnable task) {

      if (!isRunning()) {
        myThd.enqueue(task);
        return true;
      }

      return false;
    }
  }

  private String poolName;
  private long threadCount = 0;
  private ArrayList thdFreePool = new ArrayList();
  private HashSet thdInUsePool = new HashSet();
  private boolean shutdown = false;

  ThreadPool(String thdPoolName) {
    poolName = thdPoolName;
  }

  boolean submit(Runnable aTask) {

    boolean result = false;
    PoolThread thd = getThread();
    if (thd != null) {
      result = thd.run(aTask);
    }

    return result;
  }

  synchronized boolean isShutdown() {
    return shutdown;
  }

  synchronized void shutdown() {
    shutdown = true;
    shutdownPool(thdInUsePool);
    shutdownPool(thdFreePool);
  }

  synchronized PoolThread getThread() {

    PoolThread thd = null;
    if (!shutdown) {

      if (!thdFreePool.isEmpty()) {
        // get next free thread and check again, for safety
        thd = (PoolThread) thdFreePool.get(0);
        if (!thd.isRunning()) {
          thdFreePool.remove(0);
        }
        else
          thd = null;
      }

      if (thd == null)
        thd = new PoolThread();
      
      thdInUsePool.add(thd);
    }

    return thd;
  }

  synchronized void releaseThread(PoolThread thd) {
    // Only workers still in the in-use set go back; shutdownPool empties that set, so a task that
    // finishes after shutdown leaves its worker out of the free list.
    if (thdInUsePool.remove(thd)) {
      if (!thdFreePool.contains(thd))
        thdFreePool.add(thd);
    }
  }

  synchronized void shutdownPool(Collection pool) {

    PoolThread thd;
    for (Iterator iter = pool.iterator(); iter.hasNext();) {
      thd = (PoolThread) iter.next();
      iter.remove();
      thd.shutdown();
    }
  }

  synchronized List getFreePool() {
    return (List) thdFreePool.clone();
  }

  synchronized Set getInUsePool() {
    return (Set) thdInUsePool.clone();
  }
}
