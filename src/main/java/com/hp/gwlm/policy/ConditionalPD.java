package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.Condition;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.conditions.ConditionTypes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A PolicyDescriptor that enforces specified sub PolicyDescriptors based on
 * Conditions. This is the code that dispatches some actions (e.g. getting 
 * weight) to the active constituent PolicyDescriptor.
 *
 */
public class ConditionalPD extends PolicyDescriptor {


	/**
	 * An ordered list of constituent policies. 
	 */
	private PolicyDescriptor[] pds;


	/**
	 * Clauses for the constituent policies.
	 */
	private ConditionClause[] clauses;


	/**
	 * The sub-policy that is currently active. It must 
	 * be one of these PDs OR null.
	 */
	private PolicyDescriptor currentActive;


	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -7543083605972935149L;


	/** Class object for com.hp.gwlm.policy.ConditionalPD.class.  Used to resolve class references in generated code. */
	static Class  class$com$hp$gwlm$policy$ConditionalPD;


	/** Package accessable constructor without ConditionClauses.
	 */
	ConditionalPD(String newName, String newType, PolicyDescriptor[] pds) {
		super();

		name = newName;
		type = newType;
		this.pds = pds;
	}


	/** Package accessable constructor.
	 */
	ConditionalPD(String newName, String newType, PolicyDescriptor[] pds, ConditionClause[] clauses) {
		super();

		name = newName;
		type = newType;
		this.pds = pds;
		this.clauses = clauses;

		if ( clauses.length != pds.length ) {
			throw new IllegalArgumentException("The set of Policies and Condition Clauses must be the same length");
		}
		else {
			resetToDefault();
		}
	}


	/** Gets the ConditionClauses which guard each PolicyDescriptor.
	 */
	public ConditionClause[] getConditions() {
		return clauses;
	}


	/** Returns all PolicyDescriptors contained, in order.
	 */
	public PolicyDescriptor[] getPolicies() {
		return pds;
	}


	/** Accepts an InOrderVisitor, as part of the Visitor pattern.
	 */
	public void visit(InOrderVisitor v) {

		for ( int i = 0; i < pds.length; i++ ) {
			v.accept(pds[i], clauses[i], i);
		}

		v.end();

	}


	/** Quick check to see if a PolicyDescriptor is contained by this Conditional.
	 */
	public boolean contains(PolicyDescriptor pd) {

		for ( int i = 0; i < pds.length; i++ ) {
			if ( pd.getID() == pds[i].getID() ) {
				return true;
			}
		}

		return false;

	}


	/** Replace a contained PolicyDescriptor with a new live copy.  If no
	 *  PolicyDescriptor can be found with a matching ID, nothing is replaced.
	 * 
	 * @return <code>boolean</code> if a PolicyDescriptor was replaced (by ID)
	 */
	public boolean update(PolicyDescriptor pd) {

		boolean updated = false;

		for ( int i = 0; i < pds.length; i++ ) {
			if ( pds[i].getID() == pd.getID() ) {
				pds[i] = pd;
				updated = true;
			}
		}

		resetToDefault();

		return updated;
	}


	/**
	 * @see com.hp.gwlm.common.PolicyDescriptor#preValidate()
	 */
	public void preValidate() {

		resetToDefault();

	}


	/** Predetermine who is the contained/active PolicyDescriptor, for "default".  If there is no default,
	 *  then currentActive will be null.
	 */
	private void resetToDefault() {

		currentActive = null;

		for ( int i = 0; i < pds.length; i++ ) {

			if (( clauses != null ) && ( ConditionTypes.isDefault(clauses[i]) )) {
				currentActive = pds[i];

				break;
			}
		}

	}


	/** <p>Delegation methods.</p>
	 *  Gets which component PolicyDescriptor is currently active.
	 *  This is the cached active one if set, otherwise the first
	 *  component PolicyDescriptor which is not inactive.
	 */
	public PolicyDescriptor getActive() {

		synchronized ( this ) {

			if ( currentActive != null ) {
				return currentActive;
			}

			for ( int i = 0; i < pds.length; i++ ) {
				if ( ! pds[i].isInactive() ) {
					currentActive = pds[i];

					return pds[i];
				}
			}
		}

		assert false : "No active PolicyDescriptor found!";

		return null;
	}


	/** Replicates this policy using the given replicated PolicyDescriptors and ConditionClauses.
	 */
	public PolicyDescriptor replicate(
			long newTimeStamp, ArrayList replicatedPDs, ArrayList condClauses) {

		// verify equal lengths
		assert replicatedPDs.size() == pds.length;
		assert condClauses.size() == clauses.length;

		ConditionalPD retPD = (ConditionalPD) super.replicate(newTimeStamp, this.getReading(), this.getRequest());
		retPD.pds = (PolicyDescriptor[]) replicatedPDs.toArray(new PolicyDescriptor[replicatedPDs.size()]);
		retPD.clauses = (ConditionClause[]) condClauses.toArray(new ConditionClause[condClauses.size()]);
		retPD.currentActive = null;

		return retPD;
	}


	/** Replicates this policy and each of its constituent PolicyDescriptors.
	 */
	public PolicyDescriptor replicate(
			long newTimeStamp, BasicResource newReading, BasicResource newRequest) {

		ConditionalPD retPD = (ConditionalPD) super.replicate(newTimeStamp, newReading, newRequest);

		for ( int i = 0; i < this.pds.length; i++ ) {
			retPD.pds[i] = pds[i].replicate(newTimeStamp, newReading, newRequest);
		}

		retPD.currentActive = null;

		return retPD;
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getPriority()
	 */
	public Integer getPriority() {

		return getActive().getPriority();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getProportionality()
	 */
	public HashMap getProportionality() {

		return getActive().getProportionality();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getReading()
	 */
	public BasicResource getReading() {

		return getActive().getReading();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getRequest()
	 */
	public BasicResource getRequest() {

		return getActive().getRequest();
	}


	public boolean isTicapEnabled() {

		return isTicapUsedByPolicy(pds);
	}


	/**
	 * @see com.hp.gwlm.common.PolicyDescriptor#setTicapEnabled(boolean)
	 */
	public void setTicapEnabled(boolean enabled) {
	}


	/**
	 * @see com.hp.gwlm.common.PolicyDescriptor#isTicapActive()
	 */
	public boolean isTicapActive() {

		return getActive().isTicapActive();
	}


	/**
	 * @see com.hp.gwlm.common.PolicyDescriptor#getTicapExternalControl()
	 */
	public int getTicapExternalControl() {

		return getActive().getTicapExternalControl();
	}


	/**
	 * @see com.hp.gwlm.common.PolicyDescriptor#setTicapExternalControl(int)
	 */
	public void setTicapExternalControl(int state) {

		super.setTicapExternalControl(state);
		for ( int i = 0; i < pds.length; i++ ) {
			pds[i].setTicapExternalControl(state);
		}
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#isInactive()
	 */
	public boolean isInactive() {

		return getActive().isInactive();
	}


	/**
	 *  Ensures all PolicyDescriptors have their conditions evaluated,
	 *  then redetermines the active one.
	 */
	public void evaluateCondition() {

		for ( int i = 0; i < pds.length; i++ ) {
			pds[i].evaluateCondition();
		}

		synchronized ( this ) {
			currentActive = null;
			getActive();
		}
	}


	/** <p>UnsupportedOp.</p>
	 *  Conditions aren't supported directly on ConditionalPDs; they are tied to the component
	 *  PolicyDescriptors.
	 */
	public synchronized void addCondition(Condition c) {

		throw new UnsupportedOperationException("ConditionalPD doesn't supported conditions directly");
	}


	/** <p>Delegation methods.</p>
	 *  These methods defer to the active component PolicyDescriptor instead of being
	 *  handled by ConditionalPD itself.  Many of them (getFoo()) simply dispatch
	 *  to the active PD.
	 */
	public long getTimeStamp() {

		return getActive().getTimeStamp();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getTarget()
	 */
	public BasicResource getTarget() {

		return getActive().getTarget();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getConvRate()
	 */
	public BasicResource getConvRate() {

		return getActive().getConvRate();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getInternalConvRate()
	 */
	public BasicResource getInternalConvRate() {

		return getActive().getInternalConvRate();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getWeight()
	 */
	public BasicResource getWeight() {

		return getActive().getWeight();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getFixed()
	 */
	public BasicResource getFixed() {

		return getActive().getFixed();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getMin()
	 */
	public BasicResource getMin() {

		return getActive().getMin();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getOwned()
	 */
	public BasicResource getOwned() {

		return getActive().getOwned();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getMax()
	 */
	public BasicResource getMax() {

		return getActive().getMax();
	}


	/* (non-Javadoc)
	 * @see com.hp.gwlm.common.PolicyDescriptor#getDataInput()
	 */
	public String getDataInput() {

		return getActive().getDataInput();
	}


	/**
	 * @see com.hp.gwlm.common.PolicyDescriptor#getLoanBorrowAmount(com.hp.gwlm.common.BasicResource)
	 */
	public BasicResource getLoanBorrowAmount(BasicResource size) {
		return getActive().getLoanBorrowAmount(size);
	}


	/**
	 * Get the target data label
	 */
	public String getTargetDataLabel() {
		return getActive().getTargetDataLabel();		
	}


	/**
	 * Get the reading data label 
	 */
	public String getReadingDataLabel() {		
		return getActive().getReadingDataLabel();		
	}

	/**
	 * Get the axis label
	 */
	public String getTargetAxisLabel() {
		return getActive().getTargetAxisLabel();
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {

		ConditionalPD copy = (ConditionalPD)super.clone();
		copy.pds = new PolicyDescriptor[this.pds.length];

		if ( this.clauses != null ) {
			copy.clauses = new ConditionClause[this.clauses.length];
		}

		for ( int i = 0; i < this.pds.length; i++ ) {
			copy.pds[i] = (PolicyDescriptor)this.pds[i].clone();

			if ( this.clauses != null ) {
				copy.clauses[i] = (ConditionClause)this.clauses[i].clone();
			}
		}

		copy.resetToDefault();

		return copy;
	}


	/** Package accessable version of Class.forName().
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch ( java.lang.ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
