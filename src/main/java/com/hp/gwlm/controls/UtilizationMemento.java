package com.hp.gwlm.controls;

/**
 * Container for details about utilization.
 * Subclasses may contain arrays of utilization information
 * as appropriate.
 */
class UtilizationMemento {
	// protected so subclasses can access
	protected long [] usefulTicks;
	protected long [] totalTicks;
	protected int maxresources;

	/**
	 * Constructor for memento object.  Saves arrays of ticks.
	 * @param useful Array of useful ticks.
	 * @param total Array of total ticks.
	 */
	UtilizationMemento(long useful[], long total[])
	/**/ throws IllegalArgumentException {

		if (useful.length != total.length) {
			throw new IllegalArgumentException("mismatched array lengths");
		}

		maxresources = useful.length;

		usefulTicks = new long [maxresources];
		totalTicks = new long [maxresources];

		System.arraycopy(useful, 0, usefulTicks, 0, maxresources);
		System.arraycopy(total, 0, totalTicks, 0, maxresources);
	}

	/**
	 * Differences useful utilization.
	 * @param outil Prior utilization sample
	 * @return Utilization difference 
	 */
	double diffUseful(UtilizationMemento outil) {
		if (outil == null) {
			return 0.0;
		}

		assert(outil.maxresources == maxresources);

		double diff = 0.0;
		for (int resource = 0; resource < maxresources; resource++) {
			if ((usefulTicks[resource] == 0) || (outil.usefulTicks[resource] == 0)) {
				continue;
			}
			diff += (usefulTicks[resource] - outil.usefulTicks[resource]);
		}
		return diff;
	}

	/**
	 * Differences total utilization.
	 * @param outil Prior utilization sample
	 * @return Utilization difference 
	 */
	double diffTotal(UtilizationMemento outil) {
		if (outil == null) {
			return 0.0;
		}

		assert(outil.maxresources == maxresources);

		double diff = 0.0;
		for (int resource = 0; resource < maxresources; resource++) {
			if ((totalTicks[resource] == 0) || (outil.totalTicks[resource] == 0)) {
				continue;
			}
			diff += (totalTicks[resource] - outil.totalTicks[resource]);
		}
		return diff;
	}

}
