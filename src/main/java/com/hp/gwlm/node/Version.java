/*
 * Holds a three-part version number, defaulting to 3.0.1, that orders, compares equal and hashes
 * by its major, minor and subminor fields.
 */
package com.hp.gwlm.node;

import java.io.Serializable;

public class Version implements Serializable, Comparable {

	private int major;
	private int minor;
	private int subminor;
	
	private static final int CURRENT_MAJOR = 3;
	private static final int CURRENT_MINOR = 0;
	private static final int CURRENT_SUBMINOR = 1;
	
	Version() {
		this( CURRENT_MAJOR, CURRENT_MINOR, CURRENT_SUBMINOR );
	}
	
	Version( int major, int minor, int subminor ) {
		this.major = major;
		this.minor = minor;
		this.subminor = subminor;
	}
	
	/**
	 * Compares fields left to right and returns at the first difference, so 3.0.1 against 3.1.0
	 * gives -1 at minor and subminor is never examined. Only Version arguments are accepted.
	 */
	public int compareTo( Object obj ) throws ClassCastException {
		if( obj instanceof Version ) {
			Version ver = (Version)obj;
			
			if (major < ver.major ) {
				return -1;
			} else if (major > ver.major) {
				return 1;
			}
			
			if (minor < ver.minor) {
				return -1;
			} else if (minor > ver.minor) {
				return 1;
			}
			
			if (subminor < ver.subminor) {
				return -1;
			} else if (subminor > ver.subminor) {
				return 1;
			}
			
			return 0;
			
		} else
			throw new ClassCastException( "Cannot compare to object: " + obj );
	}
	
	public boolean equals( Object obj ) {
		return compareTo(obj) == 0;
	}
	
	/**
	 * Hashing the dotted text gives equal versions, which print identically, equal hash codes.
	 */
	public int hashCode() {
		return toString().hashCode();
	}
	
	public String toString() {
		return "" + major + "." + minor + "." + subminor;
	}
	
	private static final long serialVersionUID = 4826784970957327396L;
}
