package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;

/**
 * OwnBorrowPD controls the size of groups based on
 * target allocations.
 */
class OwnBorrowPD extends BaseUtilizationPD {


	/**
	 * The default convergence rate.
	 */
	static final BasicResource DEFAULT_RATE = new BasicResource(0., 0.);


	/**
	 * Default dataInput used for OwnBorrowPD.
	 */
	static final String DEFAULT_INPUT = "_Utilization_";


	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 4306403145741484063L;


	/**
	 * Constructor for OwnBorrow policies.
	 */
	OwnBorrowPD(String newName, String newType, BasicResource newMin, BasicResource newOwn, BasicResource newMax) {

		name = newName;
		type = newType;
		owned = newOwn;
		minimum = newMin;
		maximum = newMax;
		weight = newOwn;
		target = DEFAULT_TARGET;
		dataInput = DEFAULT_INPUT;
		convergenceRate = DEFAULT_RATE;
	}


	/**
	 * Constructor with all policy parameters.
	 */
	OwnBorrowPD(String newName, String newType, Integer newPriority, BasicResource newMin, BasicResource newOwn, BasicResource newMax, BasicResource newWeight, BasicResource newTarget,
			BasicResource newRate) {

		name = newName;
		type = newType;
		priority = newPriority;
		minimum = newMin;
		maximum = newMax;
		owned = newOwn;
		weight = newWeight;
		target = newTarget;
		convergenceRate = newRate;
		dataInput = DEFAULT_INPUT;
	}
}
