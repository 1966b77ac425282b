package com.hp.gwlm.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class WatchDog {
	
	private Runnable callee;
	private long timeout;
	
	//latest started TimeoutTask
	private TimeoutTask task;
	//timer to schedule the timeouts
	private Timer timer;
	
	//thread currently serving timeout
	private Thread runningThread;

	public WatchDog(Runnable callee, long timeoutMillis) {
		this.callee = callee;
		
		this.timeout = timeoutMillis;

		timer = new Timer();
		task = new TimeoutTask();
		timer.schedule(task,timeoutMillis);
	}
	
	public synchronized void destruct() {
		waitIfRunning();
		
		if (task != null) {
			task.cancel();
		}
		
		if (timer != null) {
			timer.cancel();
		}
		
		timer = null;
		task = null;
		runningThread = null;
		
		//some threads might wait for
		//watchdog to be finished
		notifyAll();
	}
	
	public synchronized void reset() {
		waitIfRunning();
		
		if (task != null) {
			task.cancel();
		}
		
		//reschedule
		if (timer != null) {
			task = new TimeoutTask();
			timer.schedule(task,timeout);
		}
		
		runningThread = null;
		
		//some threads might wait for
		//watchdog to be finished
		notifyAll();
	}
	
	private void waitIfRunning() {
		//wait until another thread has finished serving the timeout
		while (runningThread != null && runningThread != Thread.currentThread()) {
			try {
				wait();
			} catch (Exception e) {
				Log.log(Level.FINEST, e);
			}
		}
	}
	
	private void timeout(TimeoutTask t) {
		synchronized (this) {
			if (task != t) {
				//canceled timeout handling - state is unpredictable
				return;
			}
			
			//mark the thread serving the timeout
			runningThread = Thread.currentThread();
		}
			
		try {
			callee.run();
		} finally {
			synchronized (this) {
				runningThread = null;
				
				//some threads might wait for
				//watchdog to be finished
				notifyAll();
			}
		}
	}

	private class TimeoutTask extends TimerTask {
		public void run() {
			try {
				WatchDog.this.timeout(this);
			} catch (Exception e) {
				Log.log(Level.SEVERE, e);
			}
		}
	}
}
