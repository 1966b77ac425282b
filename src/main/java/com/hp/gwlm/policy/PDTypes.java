package com.hp.gwlm.policy;

import com.hp.gwlm.common.PolicyDescriptor;

/**
 * The supported PD types.
 */
public final class PDTypes {


	/**
	 * OwnBorrow policy.
	 */
	public static final String OWN_BORROW = "OwnBorrow";


	/**
	 * Utilization policy.
	 */
	public static final String UTILIZATION = "Utilization";


	/**
	 * Fixed policy.
	 */
	public static final String FIXED = "Fixed";


	/**
	 * Custom policy.
	 */
	public static final String CUSTOM = "Custom";


	/**
	 * Array of valid types.
	 */
	private static String[] valid =
	{ OWN_BORROW, FIXED, UTILIZATION, CUSTOM, 
		"Conditional" 
	};


	/**
	 * Conditional policy.
	 */
	public static final String CONDITIONAL = "Conditional";


	/** Not instantiable.
	 */
	private PDTypes() {
	}


	/** Valid types.
	 * @return <code>String[]</code> containing all supported PD types.
	 */
	static String[] listTypes() {
		return valid;
	}


	/** Identify a composite policy.
	 * @param pd <code>PolicyDescriptor</code> to judge.
	 * @return <code>boolean</code> if the PD is a composite.
	 */
	public static boolean isConditional(PolicyDescriptor pd) {
		return CONDITIONAL.equals(pd.getType());
	}
}
