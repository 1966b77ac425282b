package com.hp.gwlm.policy;

import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.PolicyDescriptor;

/**
 * A PolicyDescriptor "visitor" which will visit all PolicyDescriptors and ConditionClauses in order.
 * The <code>accept()</code> method is called for each pair in order.
 */
public abstract class InOrderVisitor {


	/**
	 * Method called for each PolicyDescriptor (&amp; ConditionClause) visited.
	 */
	public abstract void accept(PolicyDescriptor pd, ConditionClause cc, int i);


	/**
	 * Method called at the end of the Iteration.
	 */
	public void end() {
	}
}
