package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;
import com.hp.gwlm.common.ConditionClause;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ValidationException;
import com.hp.gwlm.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.logging.Level;

/**
 *  PDFactory creates PolicyDescriptors by type, either directly or by reflection on
 *  the class named after the type, and validates the ones created by reflection in
 *  createObject() before returning them to the caller.  It also holds the
 *  gWLM-provided default PolicyDescriptors.
 *
 */
public final class PDFactory {


	/**
	 * Appended to a policy type to form its class name.
	 */
	private static final String CLASS_SUFFIX = "PD";


	/**
	 * What to add to the front of a policy type to form its class name.
	 */
	private static final String CLASS_PREFIX = "com.hp.gwlm.policy.";


	/**
	 * Maximum number of reserved default PolicyDescriptor ids.
	 * 
	 * @see PolicyDescriptor#getID()
	 */
	public static final int DEFAULT_PD_ID_MAX = 999;


	/**
	 * Reserved default PolicyDescriptor ids.<BR>
	 * Any changes to the IDs here should be accompanied by a change to {@link PDFactory#DEFAULT_PD_ID_MAX}
	 * 
	 * @see PolicyDescriptor#getID()
	 */
	public static final long PD_ID_CPU_UTILIZATION = 0x05;
	
	/**
	 * Reserved default PolicyDescriptor ids.<BR>
	 * Any changes to the IDs here should be preceded by a change to {@link PDFactory#DEFAULT_PD_ID_MAX}
	 * 
	 * @see PolicyDescriptor#getID()
	 */
	public static final long PD_ID_OWNS_1_CPU_MAX_REMAINING_CPUS = 0x0D;
	
	
	/**
	 * For gWLM-provided (i.e. <I>built-in</I>) policies is the
	 * description value to be assigned to those policy definitions.
	 */
	protected final static String GWLM_PROVIDED_POLICY_DESC = "(gWLM-provided policy)";


	/**
	 * Default PolicyDescriptors.
	 */
	private static HashMap defaultPDs;

	static {

		defaultPDs = new HashMap();

		try {
			// Order of following Array determines the ID of each default policy.
			ArrayList t = new ArrayList();

			t.add(makeDefaultFixed(1));
			t.add(makeDefaultFixed(2));
			t.add(makeDefaultFixed(3));
			t.add(makeDefaultFixed(4));
			t.add(makeDefaultFixed(8));
			t.add(makeDefaultUtil());

			t.add(makeDefaultOwnBorrow(0.05, 0.10, 1.0));
			t.add(makeDefaultOwnBorrow(0.10, 0.25, 1.0));
			t.add(makeDefaultOwnBorrow(0.10, 0.50, 1.0));
			t.add(makeDefaultOwnBorrow(0.10, 1.00, 2.0));
			t.add(makeDefaultOwnBorrow(1.00, 2.00, 4.0));
			t.add(makeDefaultOwnBorrow(1.00, 3.00, 6.0));
			t.add(makeDefaultOwnBorrow(1.00, 4.00, 8.0));
			t.add(makeDefaultOwnBorrow(1.00, 1.00, PolicyDescriptor.DEFAULT_MAX.get("CPU")));

			// Assign each PolicyDescriptor a constant ID, 
			// and store them in our map.
			ListIterator litr = t.listIterator();
			long id = 0;

			while ( litr.hasNext() ) {
				PolicyDescriptor pd = (PolicyDescriptor)litr.next();

				assert id <= DEFAULT_PD_ID_MAX;

				pd.assignID(id);
				pd.setDescription(GWLM_PROVIDED_POLICY_DESC);
				defaultPDs.put(new Long(id++), pd);
			}
		}
		catch ( Exception e ) {

			/*
			 * if a Default PolicyDescriptor could not be made,
			 * the problem should be logged but there's nothing
			 * that can be done.
			 */
			Log.severe(MessageKey.ERROR_CREATING_DEFAULT_POLICIES);
			Log.log(Level.SEVERE, e);
		}
	}


	/**
	 * Constructor is marked private to reinforce that this is a utility class
	 */
	private PDFactory() {
	}


	/**
	 * Factory method to create a default Fixed policy.
	 *
	 * @param ncpus
	 * @return the new {@link PolicyDescriptor} instance.
	 * @throws Exception
	 *
	 */
	static PolicyDescriptor makeDefaultFixed(int ncpus)
	throws Exception {

		StringBuffer sbuf = new StringBuffer();
		sbuf.append(new StringBuffer().append("Fixed_").
				append(ncpus).
				toString());

		return create(new Object[] {
				sbuf.toString(), PDTypes.FIXED, new BasicResource(ncpus, 0.0) 
		});
	}


	/**
	 * Factory method to create the default Utilization policy.
	 *
	 * @return the new {@link PolicyDescriptor} instance.
	 * @throws Exception
	 *
	 */
	static PolicyDescriptor makeDefaultUtil()
	throws Exception {

		return create(new Object[] {
				"CPU_Utilization", PDTypes.UTILIZATION
		});
	}


	/**
	 * Factory method to create a default OwnBorrow policy.
	 *
	 * @param min
	 * @param owns
	 * @param max
	 * @return the new {@link PolicyDescriptor} instance.
	 * @throws Exception
	 *
	 */
	static PolicyDescriptor makeDefaultOwnBorrow(double min, double owns, double max)
	throws Exception {

		StringBuffer sbuf = new StringBuffer();

		// create name
		sbuf.append("Owns_");

		DecimalFormat f1 = new DecimalFormat("0.##");
		DecimalFormat f2 = new DecimalFormat("0");

		if ( owns < 1.0 ) {
			sbuf.append(f1.format(owns));
		}
		else {
			sbuf.append(f2.format(owns));
		}

		sbuf.append("-Max_");
		if ( max <= 1.0 ) {
			sbuf.append(f2.format(max));
		}
		else {
			if ( max >= PolicyDescriptor.DEFAULT_MAX.get("CPU") ) {
				sbuf.append("Remaining");
			}
			else {
				sbuf.append(f2.format(max));
			}
		}

		// create PD
		return create(new Object[] {
				sbuf.toString(), PDTypes.OWN_BORROW,
				new com.hp.gwlm.common.BasicResource(min, 0.0),
				new com.hp.gwlm.common.BasicResource(owns, 0.0),
				new com.hp.gwlm.common.BasicResource(max, 0.0) 
		});
	}


	/** Returns all supported PD types.
	 *
	 * @return <code>String[]</code> of all supported PD types.
	 */
	public static String[] listTypes() {
		String[] arrayRef = PDTypes.listTypes();
		String[] returnCopy = new String[arrayRef.length];
		System.arraycopy(arrayRef, 0, returnCopy, 0, arrayRef.length);

		return returnCopy;
	}


	/**
	 * Factory method to construct a PolicyDescriptor object.
	 *
	 * @param name
	 * @param type
	 * @param priority
	 * @param convRate
	 * @param minimum
	 * @param owned
	 * @param maximum
	 * @param weight
	 * @param target
	 * @return the new {@link PolicyDescriptor} instance.
	 * @throws Exception
	 *
	 */
	public static PolicyDescriptor create(String name, String type, String dataInput, 
			Integer priority, BasicResource convRate,
			BasicResource minimum, BasicResource owned, BasicResource maximum,
			BasicResource weight, BasicResource target, ConditionClause[] cds, 
			PolicyDescriptor[] pds)
	throws Exception {

		PolicyDescriptor pd;

		if ( type.equals(PDTypes.UTILIZATION) ) {
			pd = new UtilizationPD(name, type, priority, minimum, maximum, weight, target, convRate);
		}
		else if ( type.equals(PDTypes.OWN_BORROW) ) {
			pd = new OwnBorrowPD(name, type, priority, minimum, owned, maximum, weight, target, convRate);
		}
		else if ( type.equals(PDTypes.FIXED) ) {
			pd = new FixedPD(name, type, minimum);
		}
		else if ( type.equals(PDTypes.CUSTOM) ) {
			pd = new CustomPD(name, type, priority, minimum, owned, maximum, weight, target, convRate, dataInput);
		}
		else if ( type.equals(PDTypes.CONDITIONAL) ) {
			pd = new ConditionalPD(name, type, pds, cds);
		}
		else {
			throw new GwlmException(MessageKey.INVALID_POLICY_TYPE, new Object[] { type });
		}

		return pd;
	}


	/**
	 * Factory method to construct a PolicyDescriptor object.
	 *
	 * @param parms
	 * @return the new {@link PolicyDescriptor} instance.
	 * @throws Exception
	 *
	 */
	public static PolicyDescriptor create(Object[] parms)
	throws Exception {

		String className = new StringBuffer().append(CLASS_PREFIX).
		append((String)parms[1]).
		append(CLASS_SUFFIX).
		toString();

		Class[] oSignature = new Class[parms.length];
		Object[] oArgs = new Object[parms.length];

		for ( int i = 0; i < parms.length; i++ ) {
			oSignature[i] = parms[i].getClass();
			oArgs[i] = parms[i];
		}

		return createObject(className, oSignature, oArgs);
	}


	/**
	 * Method to perform actual construction work (and validation!)
	 *
	 * @param className
	 * @param signature
	 * @param args
	 * @return the new {@link PolicyDescriptor} instance.
	 * @throws Exception
	 *
	 */
	private static PolicyDescriptor createObject(String className, Class[] signature, Object[] args)
	throws Exception {

		PolicyDescriptor pd = null;
		Class pdDefn;
		Constructor pdCtor;

		try {
			pdDefn = Class.forName(className);
			pdCtor = pdDefn.getDeclaredConstructor(signature);
		}
		catch ( ClassNotFoundException e ) {
			throw new GwlmException(MessageKey.ERROR_CREATING_POLICY, 
					new Object[] { new StringBuffer().append("Invalid policy type:").
					append((String)args[1]).
					toString() }, e);
		}
		catch ( NoSuchMethodException e ) {
			throw new GwlmException(MessageKey.ERROR_CREATING_POLICY, 
					new Object[] { "Invalid constructor" }, e);
		}

		try {
			pd = (PolicyDescriptor)pdCtor.newInstance(args);
		}
		catch ( java.lang.InstantiationException e ) {
			throw new GwlmException(MessageKey.ERROR_CREATING_POLICY, 
					new Object[] { "Instantiating abstract (policy) class" }, e);
		}
		catch ( java.lang.IllegalAccessException e ) {
			throw new GwlmException(MessageKey.ERROR_CREATING_POLICY, 
					new Object[] { "Illegal access" }, e);
		}
		catch ( java.lang.IllegalArgumentException e ) {
			throw new GwlmException(MessageKey.ERROR_CREATING_POLICY, 
					new Object[] { "Parameter mismatch in PDFactory" }, e);
		}
		catch ( InvocationTargetException e ) {
			throw new GwlmException(MessageKey.ERROR_CREATING_POLICY, 
					new Object[] { "Instantiating policy failed" }, e);
		}

		validate(pd);
		return pd;
	}


	/**
	 * Factory method for validating a policy descriptor, without sufficient information to
	 * perform the full validation.
	 *
	 * @param pd
	 * @return <code>String[]</code> of warning messages
	 * @throws ValidationException
	 */
	static String[] validate(PolicyDescriptor pd)
	throws ValidationException {

		return new Validate(pd).getWarnings();
	}


	/**
	 * Factory method for validating a policy descriptor.
	 *
	 * @see com.hp.gwlm.policy.Validate
	 *
	 * @param pd
	 * @return <code>String[]</code> of warning messages
	 * @throws ValidationException
	 */
	public static String[] validate(PolicyDescriptor pd, PolicyDescriptor[] allPDs)
	throws ValidationException {

		return new Validate(pd, allPDs).getWarnings();
	}


	/**
	 * Getter method for the gWLM-provided default policy descriptors.
	 *
	 * @see #defaultPDs
	 * @see java.util.Collection#toArray(Object[])
	 * @return the gWLM-provided default policy descriptors.
	 */
	public static PolicyDescriptor[] getDefaults() {

		return (PolicyDescriptor[])defaultPDs.values().toArray(new PolicyDescriptor[defaultPDs.size()]);
	}


	/**
	 * Checks whether a PolicyDescriptor is one of the gWLM-provided defaults, by ID.
	 *
	 * @param pd <code>PolicyDescriptor</code> to check against defaults.
	 * @return <code>boolean</code> if pd is one of the defaults.
	 */
	public static boolean isDefault(PolicyDescriptor pd) {

		if ( defaultPDs.containsKey(new Long(pd.getID())) ) {
			return true;
		}

		return false;
	}


	/** invoke static method Class.forName()
	 * @param className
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
