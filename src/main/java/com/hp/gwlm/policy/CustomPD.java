package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.util.Utils;

import java.util.HashMap;

/**
 * CustomPD controls the size of shared groups using a custom policy.
 */
class CustomPD extends PolicyDescriptor {


	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -8945841787369753473L;


	/**
	 * Constructor with a single data input.
	 */
	CustomPD(String newName, String newType, Integer newPriority, BasicResource newMin, BasicResource newOwn, BasicResource newMax, BasicResource newWeight, BasicResource newTarget,
			BasicResource newRate, String newDataInput) {

		name = newName;
		type = newType;
		priority = newPriority;
		minimum = newMin;
		owned = newOwn;
		maximum = newMax;
		weight = newWeight;
		target = newTarget;
		convergenceRate = new BasicResource(newRate);
		dataInput = newDataInput;
	}


	/**
	 * Constructor which allows specification of data input, and direction.
	 */
	CustomPD(String newName, String newType, Integer newPriority, BasicResource newMin, BasicResource newOwn, BasicResource newMax, BasicResource newWeight, BasicResource newTarget,
			BasicResource newRate, HashMap newDataInput, HashMap newProportionality) {

		name = newName;
		type = newType;
		priority = newPriority;
		minimum = newMin;
		owned = newOwn;
		maximum = newMax;
		weight = newWeight;
		target = newTarget;
		convergenceRate = setConvergenceRate(newRate, newProportionality);
		dataInput = (String)newDataInput.get("CPU");
	}


	/**
	 * Constructor that allows specification of MetricInput and the
	 * proportionality parameters. 
	 */
	CustomPD(String newName, String newType, BasicResource newTarget, HashMap newDataInput, HashMap newProportionality) {
		name = newName;
		type = newType;
		target = newTarget;
		convergenceRate = setConvergenceRate(convergenceRate, newProportionality);
		dataInput = (String)newDataInput.get("CPU");
	}


	/** Set the convergence rate negative for <i>Inverse</i> proportionality.
	 *  Each element whose proportionality is inverse is negated.
	 *
	 * @param oldRate <code>BasicResource</code> to set proportionality to.
	 * @param propMap <code>HashMap</code> listing all proportionalities.
	 *
	 * @return <code>BasicResource</code> with proper convergence rates.
	 */
	private BasicResource setConvergenceRate(BasicResource oldRate, HashMap propMap) {

		BasicResource retval = BasicResource.abs(oldRate);
		String[] resTypes = BasicResource.listTypes();


		for ( int i = 0; i < resTypes.length; i++ ) {
			String np = (String)propMap.get(resTypes[i]);

			if ( np != null ) {
				if ( ! isValidProportionality(np) ) {
					throw new IllegalArgumentException(Utils.getMessageText(MessageKey.INVALID_POLICY_METRIC_RESPONSE,
							new Object[] { np }));
				}

				if ( np.equals("Inverse") ) {
					double d = -retval.get(resTypes[i]);
					retval = retval.create(resTypes[i], d);
				}
			}
		}

		return retval;
	}


	/**
	 * Get the target data label
	 */
	public String getTargetDataLabel() {
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_TARGET);		
	}


	/**
	 * Get the reading data label 
	 */
	public String getReadingDataLabel() {		
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_READING);			
	}

	/**
	 * Get the axis label
	 */
	public String getTargetAxisLabel() {
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_METRIC_VALUE);		
	}


	public final String getDataInputDataLabel() {
		return Utils.getMessageText(MessageKey.MONITOR_LABEL_METRIC);
	}
}
