package com.hp.gwlm.util;

public class StopWatch {

	private long start;

	private long stop;

	/**
	 * Tells whether the StopWatch is running
	 */
	private boolean ticking;

	/**
	 * Creates an instance of StopWatch
	 */
	public StopWatch() {
	}

	/**
	 * Starts the StopWatch
	 */
	public void start() {
		start = System.currentTimeMillis();
		ticking = true;
	}

	/**
	 * Stops the StopWatch and records the stop time
	 */
	public void stop() throws IllegalStateException {
		stop = System.currentTimeMillis();
		if (!ticking)
			throw new IllegalStateException("StopWatch is not running");
		ticking = false;
	}

	/**
	 * Gets the elapsed time in milliseconds, between the two last calls to
	 * start and stop.
	 */
	public long getElapsedTime() throws IllegalStateException {
		if (start == 0)
			throw new IllegalStateException("StopWatch was never started");
		if (ticking)
			throw new IllegalStateException("StopWatch is still running");
		return stop - start;
	}

}
