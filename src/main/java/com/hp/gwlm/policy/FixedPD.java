package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.util.Utils;

/**
 * FixedPD controls the size of shared groups using a fixed target size.
 */
class FixedPD extends PolicyDescriptor {


	/**
	 * constrain workloads to priority 0
	 */
	static final Integer DEFAULT_PRIORITY = new Integer(0);


	/**
	 * Default weight for fixed policies.
	 */
	static final BasicResource DEFAULT_WEIGHT = new BasicResource(0., 0.);


	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -4241662542179196082L;


	/**
	 * Constructor.
	 */
	FixedPD(String newName, String newType, BasicResource newOwn) {

		name = newName;
		type = newType;
		minimum = newOwn;
		owned = newOwn;
		maximum = newOwn;
		target = newOwn;
		priority = DEFAULT_PRIORITY;
		weight = DEFAULT_WEIGHT;
	}


	/**
	 * Get the fixed allocation of a fixed policy.
	 *
	 * @return BasicResource, the fixed entitlement
	 */
	public BasicResource getFixed() {
		return owned;
	}


	/**
	 * Get the target data label
	 */
	public String getTargetDataLabel() {
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_TARGET_SIZE);
	}


	/**
	 * Get the reading data label 
	 */
	public String getReadingDataLabel() {		
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_MEASURED_SIZE);	
	}

	/**
	 * Get the axis label
	 */
	public String getTargetAxisLabel() {
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_NUM_CORES);
	}
}
