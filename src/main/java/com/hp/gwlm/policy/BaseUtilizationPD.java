package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.util.Utils;

/**
 * Class to provide common data labels for UtilizationPD and OwnBorrowPD.
 */
abstract class BaseUtilizationPD extends PolicyDescriptor {


	/**
	 * Default Target utilization 
	 */
	static final BasicResource DEFAULT_TARGET = new BasicResource(75.0, 0);


	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -7330058529979464697L;


	/**
	 * Default constructor.
	 */
	BaseUtilizationPD() {
	}


	/**
	 * Get the target data label
	 */
	public String getTargetDataLabel() {
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_TARGET_UTIL);
	}


	/**
	 * Get the reading data label 
	 */
	public String getReadingDataLabel() {		
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_MEASURED_UTIL);			
	}

	/**
	 * Get the axis label
	 */
	public String getTargetAxisLabel() {
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_PERCENT_UTIL);
	}

}
