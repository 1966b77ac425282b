package com.hp.gwlm.util;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Instances of this class represents an abstract key for a ResourceBundle used to
 * retrieve an internationalized text string from that ResourceBundle.
 */

public class BundleKey implements Serializable {
	private final String keyName;
	private final int uniqueId;
	private static final long serialVersionUID = 8361517883324281700L;

	protected BundleKey(String theKeyName, int theUniqueId) {
		keyName  = theKeyName;
		uniqueId = theUniqueId;
	}
	
	public String toString() { return keyName; }
	public int getId() { return uniqueId; }
	
	/**
	 * Given a string-form of a class name and a BundleKey-name, return a BundleKey.
	 * @param className - This should be a string like "com.hp.gwlm.common.MessageKey"
	 * @param keyName - This should be a string like "INTERNAL_ERROR" 
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static BundleKey lookup(String className, String keyName) 
		throws IllegalAccessException, IllegalArgumentException 
	{
		try {
			Class myclass = Class.forName(className);
			Field keyfield = myclass.getDeclaredField(keyName);
			return (BundleKey) keyfield.get(null);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException();
		} catch (NoSuchFieldException f) {
			throw new IllegalArgumentException();
		}
	}
}
