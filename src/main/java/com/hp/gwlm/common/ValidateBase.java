package com.hp.gwlm.common;

import com.hp.gwlm.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * 
 * This abstract class organizes and executes a collection of hierarchy validation methods applicable to validating
 * a Policy/Resource Domain combination.  
 * 
 * This class may be extended to add additional checks.  Checks are added by simply adding methods to subclasses which are
 * invoked by calling the doValidation method; errors or warnings raised by those checks must be added to
 * the errors or warnings lists by "reporting" them using the rcdValErrors and rcdValWarnings methods.  
 * Even if a method implemented in a subclass deals with ancestor validation, it should not check to see
 * whether or not ancestor validation is required for a particular policy/rdd combination; that work is
 * done in the derived class.  The
 * ancestorChecksRequired method is available for this purpose.
 *   
 */
public abstract class ValidateBase {
	
	/** The class' RDD. */
	protected ResourceDomainDescriptor rdd;
	
	/** The policy that will be assigned or modified */
	protected Workload[] wklds;
	
	/** The list of errors detected in validation. */
	protected ArrayList errors = new ArrayList();
	
	/** The list of warnings detected in validation. */
	protected ArrayList warnings = new ArrayList();
	
	/** The naming prefix used by error methods */
	protected static final String ERROR_METHOD_PREFIX = "error";
	/** The naming prefix used by warning methods */
	protected static final String WARNING_METHOD_PREFIX = "warn";
	
	
	/**
	 * Stores the RDD and policy to be validated; a null policy is treated as empty.
	 * 
	 * @param rddNew The RDD to be validated.
	 * @param wkldsNew The policy to be validated.
	 * @throws NullPointerException if rdd is null.
	 */
	protected ValidateBase( ResourceDomainDescriptor rddNew, Workload[] wkldsNew  ) throws ValidationException {
		
		this.wklds = wkldsNew;
		this.rdd = rddNew;
	 
		
		if( this.wklds == null ) {
			this.wklds = new Workload[0];
		}
				
		if( this.rdd == null ) {
			throw new NullPointerException( "rdd is null" );	
		} 
		
		
	}
		
	/**
	 * Performs the collection of validation checks implemented by the class inherited from this
	 * object.  The method signature is
	 * 
	 *   (error|warn)*()
	 *   
	 * That is, the method name must start with "error" or "warn", as specified in this document;
	 * any additional specifier may follow.  The method must take no arguments.
	 * 
     * The rcdValErrors and rcdValWarnings methods should be called upon detecting an error or warning.
     * 
     * @param derivedClass:  The class of the object being instantiated; that is, the derived class in
	 * 			which these methods need to be called.
	 * 
	 * @throws ValidationException if any checks found errors.
	 * 
	 */
	protected void doValidation( Class derivedClass ) throws ValidationException {
			
		Method[] methods = derivedClass.getDeclaredMethods();
	
		for( int i = 0; i < methods.length; i++ ) {
			
			String methodName = methods[i].getName();
 
			// Check to see whether the method name starts with a check prefix.
			boolean isWarning = methodName.length() > WARNING_METHOD_PREFIX.length() && 
					methodName.substring( 0, WARNING_METHOD_PREFIX.length() ).equals( WARNING_METHOD_PREFIX );
			
			boolean isError = methodName.length() > ERROR_METHOD_PREFIX.length() && 
					methodName.substring( 0, ERROR_METHOD_PREFIX.length() ).equals( ERROR_METHOD_PREFIX );

			if( isWarning || isError ) {
				
				methods[i].setAccessible( true );  // Check methods need not be public.
				
				try {
					methods[i].invoke( this, null );
				} catch ( IllegalAccessException e ) {
					Log.log( Level.FINEST, e );	
					throw new ValidationException( MessageKey.VALIDATE_ACCESS_ERROR, new Object[] { methods[i].toString() }, e );
				} catch( InvocationTargetException e ) {
					Log.log( Level.FINEST, e );
					throw new ValidationException( MessageKey.VALIDATE_ERROR, null, e );
				}
			}
		} 

		if( errors.size() > 0 ) {
			throw new ValidationException( this.getErrors(), this.getWarnings() );
		}

	}
	 
	
	/**
	 * Returns an array containing comprehensive error messages indicating the detected validation errors. 
	 * The user has no control over the order of error messages in the result.
	 *
	 * @return String[] containing the comprehensive error messages; empty if there were no errors.
	 */
	public String[] getErrors() {
		return (String[])this.errors.toArray( new String[ this.errors.size() ] );
	}
	
	
	/**
	 * Returns an array containing comprehensive messages indicating the detected validation warnings. 
	 * The user has no control over the order of warning messages in the result.
	 *
	 * @return String[] containing the comprehensive warning messages; empty if there were no warnings.
	 */
	public String[] getWarnings() {
		return (String[])this.warnings.toArray(  new String[ this.warnings.size() ] );
	}
	
	/*************************************
	 * 
	 * Utility validation methods useful for derived classes.
	 * 
	 *************************************/
	
    /**
     * Converts a collection to a set, thereby removing duplicate entries.
     * 
     * @return java.util.Set: the input collection without duplicates.
     */
    protected Set uniqStrings( Collection coll ) {
        return( new LinkedHashSet( coll ) );
    }
	
	
	/**
	 * Concatenates the strings in the collection, coll, to a single string delimited between
	 * elements "joint".  Duplicate entries are not removed.
	 * 
	 * @param coll  The collection of strings to be joined.
     * @param joint  The delimiting string. 
	 * 
	 * @return String containing the strings in coll delimited by joint, or null if coll is null
     *      or does not contain any non-null elements.  
	 * 
	 * @throws ClassCastException if coll contains entries other than Strings.
	 */
	protected String joinStrings( Collection coll, String joint ) throws ClassCastException {
	     	
		if( coll == null ) {
			return( null );
		}
        Iterator iter = coll.iterator();
        StringBuffer sbuf = null;
        while( iter.hasNext() ) {
            String s = (String)iter.next();
            if( s != null ) {
                if( sbuf == null ) {
                    sbuf = new StringBuffer( s );
                } else {
                	if( joint != null ) {
                		sbuf.append( joint );
                	}
                	sbuf.append( s );
                }
            }
        }
        return( (sbuf == null) ? null : sbuf.toString() );
	}
	
	
	/**
	 * Adds immediately validation errors to the error list.
	 * 
	 * @param errList List containing error message strings to be added.
	 * 
	 * @return boolean true if errros were added; otherwise, false.
	 */
	protected boolean rcdValErrors( Collection errList ) {
				
		return( (errList != null) ?	this.errors.addAll( errList ) : false );
					
	}
	
	/**
	 * Adds immediate validation warnings to the warning list.
	 * 
	 * @param warnList List containing warning message strings to be added.
	 * 
	 */
	protected void rcdValWarnings( Collection warnList ) {
		this.warnings.addAll( warnList );
	}
	
	
	/**
	 * Determines whether checks which involve the ancestors should be performed. The calling policy must
	 * have prioritization, and the OS instance must be virtual or of the correct version to run TiCAP. Additionally,
	 * only OS's with some kind of interesting, workload management
	 * capability should be checked.
	 * 
	 * @param optional is true if prioritization may or may not be set in the policy.
	 * 
	 * @return boolean true if ancestor checks are or may be dependent on ancestors.
	 */
	public boolean ancestorChecksRequired( boolean optional ) {
		
		if( optional && !this.rdd.hasAncestors() ) {
			return( false );
		}
		
		return( ValidateUtils.ancestorChecksRequired( this.rdd, this.wklds ) );
		
	}
	
	
	/**
	 * Determines whether checks which must be performed and involve operations on an RDD's ancestors
	 * should be performed at all (that is, if the RDD supports the checks).  The executing policy
	 * must be validated for prioritization features.
	 * 
	 * @return boolean true if ancestor checks are or may be required for executing a policy.
	 */
	public boolean ancestorChecksRequired() {
		return( ancestorChecksRequired( false ) );
	}
	
	/**
	 * Determines whether Global CPU Prioritization might be in effect.
	 * 
	 * @return boolean True if Global CPU may be in effect as determined by the policy's workloads.
	 */
	public boolean isTicapUsedByPolicy() {
		
		return( Workload.isTicapUsedByPolicy( this.wklds ) );
	}
	
	/**
	 * Determines whether Global CPU might be in effect.
	 * 
	 * @return boolean True if the executing resource domain descriptor and the policy requires ancestor
	 * RDDs to be part of the configuration.
	 */
	public boolean needsAncestors() {
		return( this.rdd.needsAncestors( Workload.isTicapUsedByPolicy( this.wklds ) ) );
	}
	
	
	
	
	
}
