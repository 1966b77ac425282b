/*
 * Keeps one monitoring session open while callers keep calling initiate or keepAlive; each call
 * restarts a 20-minute timer, and when it fires Shutoff ends the session and stops monitoring.
 */
package com.hp.gwlm.ui.reports;

import com.hp.gwlm.cms.DataCollection;
import com.hp.gwlm.repository.NodeMgrCollection;

import java.util.Timer;
import java.util.TimerTask;

public class SessionMgr {

private static final long TIME_OUT = 1000l * 60 * 20;  // 20 minutes

private Timer timer = null;
private Shutoff task = null;

private NodeMgrCollection nmc = null;
private DataCollection dc;
private int numberOfSessions = 0;
  
public SessionMgr() {
  numberOfSessions = 0;
}

private synchronized void terminateSession() {
  assert (numberOfSessions > 0);
  assert (nmc != null);
  
  --numberOfSessions;

  nmc.stopMonitoring(dc);

  timer = null;
  nmc = null;
  dc = null;
}

public synchronized void initiate(NodeMgrCollection nmc, DataCollection dc) {
  // Renews the timeout even when a session already exists, so a repeat initiate acts as a
  // keepAlive.
  keepAlive();
  if (this.nmc != null)
    return;

  this.nmc = nmc;
  this.dc = dc;
  ++numberOfSessions;
  keepAlive();
}

public synchronized void keepAlive() {
  if (timer != null)
    timer.cancel();

  // With no open session nothing is scheduled, so the first keepAlive in a new initiate only
  // cancels.
  if (numberOfSessions > 0) {
    timer = new Timer();
    task = new Shutoff();
    timer.schedule(task, TIME_OUT);
  }
}

class Shutoff extends TimerTask {
  public void run() {
    terminateSession();
  }
}
}
