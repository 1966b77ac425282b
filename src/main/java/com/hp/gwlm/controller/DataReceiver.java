package com.hp.gwlm.controller;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PlatformException;
import com.hp.gwlm.platform.Platform;
import com.hp.gwlm.util.Log;
import com.hp.gwlm.util.StopableThread;

import java.util.logging.Level;

/**
 * Wrapper for callback interaction with RCMC. It stitches DataReceiver handler
 * provided by RCMC with a listener. A listener is key to ensure that the callback
 * cache will be kept active by RCMC. 
 * Note that the clock runs for as long as this DataReceiver object is in existence.
 * This class lets the caller query the most recent metric update value.
 */
public class DataReceiver {


  /**
   * Spin a thread, as part of keepin the callback alive.
   */
  class Clock extends StopableThread {

    /**
     * Listen on the rendezvous; logs an error if the listener exits with a failure.
     * Note that this method returns immediately after the listener returns.
     */
    public final void doRun() throws InterruptedException {
      int retval = -1;
      try {
        retval = Platform.dr().listenRendezvous(key);
      }
      catch (PlatformException e) {
        Log.log(Level.SEVERE, e);
      }
      if (retval < 0) {
        Log.severe(MessageKey.DATA_RECEIVER_LISTENER_EXIT, new Object[]{new Integer(retval)});
      }
    }

    /**
     * Nothing to do on shutdown.
     */
    public final void onShutdown() {
      // NOOP.
    }
  }


  private long key = -1;
  private Clock thread;


  /**
   * The path name is the one that was used for RCMC's DataReceiver ctor.
   */
  private String pathName;


  /**
   * Establishes the RCMC DataReceiver and then spins the Clock to listen (in hopes of keeping
   * the RCMC callback cache alive).
   * 
   * @param fullPathName the metric path name
   * @exception com.hp.gwlm.common.GwlmException
   */
  DataReceiver(String fullPathName) throws GwlmException {
    pathName = fullPathName;


    // construction will fail if can't create the rendezvous.
    try {
      key = Platform.dr().createRendezvous(pathName);
    }
    catch (Exception e) {
      GwlmException ne = new GwlmException(MessageKey.DATA_RECEIVER_STARTUP_FAILURE, new Object[]{pathName});
      Log.severe(ne);
      Log.log(Level.SEVERE, e);
      throw ne;
    }

    // Establish the clock.
    thread = new Clock();
    thread.start();

    // Log this interesting fact.
    Log.info(MessageKey.DATA_RECEIVER_STARTUP, new Object[]{pathName});
  }


  /**
   * Snapshot query of current metric value kept in the cache by RCMC callback.
   * 
   * @return object containing the time and value of the metric
   */
  Metric getMetric() {
    BasicResource val = new BasicResource();
    long secs = Platform.dr().getTimestamp(key);

    // The CPU resource type is hard-coded.
    val = val.create("CPU", Platform.dr().getValue(key));
    return new Metric(secs, val);
  }


  /**
   * Stop the receiver handler listening and close the RCMC link.
   */
  void destruct() throws GwlmException {
    try {
      if (thread != null) {
        Log.info(MessageKey.DATA_RECEIVER_SHUTDOWN, new Object[]{pathName});
        thread.shutdown(500);
      }
    }
    catch (Exception e) {
      throw new GwlmException(MessageKey.DATA_RECEIVER_SHUTDOWN_FAILURE, new Object[]{pathName}, e);
    }
    finally {
      thread = null;
      if (key >= 0) {
        long tkey = key;
        key = -1;
        try {
          Platform.dr().destructRendezvous(tkey, pathName);
        }
        catch (Exception e) {
          throw new GwlmException(MessageKey.DATA_RECEIVER_SHUTDOWN_FAILURE, new Object[]{pathName}, e);
        }
      }
    }
    Log.info(MessageKey.DATA_RECEIVER_SHUTDOWN, new Object[]{pathName});
  }


  protected void finalize() {
    try {
      destruct();
    }
    catch (Exception e) {
      Log.info(MessageKey.DATA_RECEIVER_SHUTDOWN_FAILURE, new Object[]{pathName});
    }
  }
}
