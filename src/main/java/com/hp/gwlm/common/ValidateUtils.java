package com.hp.gwlm.common;

import com.hp.gwlm.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Utility validation checks commonly used by ValidateBase instances and not specifically
 * bound to the definition of a ValidateBase class.
 * 
 */
public class ValidateUtils {
	
	/**
	 * Determines whether checks which involve the ancestors should be performed. The calling host/os must 
	 * have specific prioritization capabilities, and the OS instance must be virtual or of the correct version to run TiCAP. Additionally,
	 * only OS's with some kind of interesting, workload management
	 * capability should be checked.
	 *
	 * @param rdd  The subject resource domain descriptor.
	 * @param isTicapUsedByPolicy  A true value indicates that Ticap is used by the policy logically.
	 * 		This parameter should be a true result from Workload.isTicapUsedByPolicy( Workload[] ).
	 * 
	 * @return boolean  True if ancestorChecks are or may be dependent on ancestors.
	 */
	public static boolean ancestorChecksRequired( ResourceDomainDescriptor rdd, boolean isTicapUsedByPolicy  ) {
				
		ContainerDescriptor[] cds = rdd.getContainerDescriptors();
		
		return( rdd.needsAncestors( isTicapUsedByPolicy ) &&
				cds  != null &&
				cds.length != 0 );
						
	}
	
	/**
	 * Determines whether checks which involve the ancestors should be performed. The calling host/os must 
	 * have specific prioritization capabilities, and the OS instance must be virtual or of the correct version to run TiCAP. Additionally,
	 * only OS's with some kind of interesting, workload management
	 * capability should be checked.
	 *
	 * 
	 * @param rdd  The subject resource domain descriptor.
	 * 
	 * @param wklds  The workloads for the policy.
	 * 
	 * @return boolean  True if ancestorChecks are or may be dependent on ancestors.
	 */
	public static boolean ancestorChecksRequired( ResourceDomainDescriptor rdd, Workload[] wklds ) {
		
		 boolean isTicapUsedByPolicy = Workload.isTicapUsedByPolicy( wklds );
		 
		 return( ancestorChecksRequired( rdd, isTicapUsedByPolicy ) );
	}
	
	/**
	 * Determines whether checks which involve the ancestors should be performed. The calling host/os must 
	 * have specific prioritization capabilities, and the OS instance must be virtual or of the correct version to run TiCAP. Additionally,
	 * only OS's with some kind of interesting, workload management
	 * capability should be checked.
	 *
	 * Use this method when there is no need to restrict the determination based on policy usage.
	 * 
	 * @param rdd  The subject resource domain descriptor.
	 * 
	 * @return boolean  True if ancestorChecks are or may be dependent on ancestors.
	 */
	public static boolean ancestorChecksRequired( ResourceDomainDescriptor rdd ) {
		
		return( ancestorChecksRequired( rdd, false ) );
	}
		
	
	/**
	 * Verifies that the RDD contains ancestor information.
	 * 
	 * @param rdd  The subject resource domain descriptor.
	 * 
	 * @return List  An empty list if ancestor descriptors are defined; otherwise, a list containing a single
	 *      	error message indicating that no ancestors are specified.  
	 */
	public static List valAncestorsPresent( ResourceDomainDescriptor rdd  ) {
			
		ArrayList errMsgs = new ArrayList();
		
		if( !rdd.hasAncestors() ) {
			errMsgs.add( Utils.getMessageText( MessageKey.VALIDATE_HIER_NO_ANCESTORS, new Object[0] ) );
		}
		return( errMsgs );
		
	}
	
	/**
	 * Verifies that the RDD contains nodes with a common ancestor.
	 * 
	 * @param rdd  The subject resource domain descriptor.
	 * 
	 * @return List contains an error message if the container does not have a common ancestor.  
	 */
	public static List valCommonAncestor( ResourceDomainDescriptor rdd ) {
		
		ArrayList errMsgs = new ArrayList();
		
		ContainerDescriptor[][] orphans = CdUtils.findOrphans( rdd.getContainerDescriptors(), rdd.getAncestorDescriptors() );
		
		if( orphans.length > 1 ) {
			String msg = Utils.getMessageText( MessageKey.VALIDATE_HIER_NO_COMMON_ANCESTOR, new Object[0] );
			errMsgs.add( msg );
		}
		
		return( errMsgs );
	}
	
	/**
	 * Verifies that all unmanaged Guests are stopped.
	 * 
	 * @param rdd  The subject resource domain descriptor.
	 * 
	 * @param cds  The containers to check; may be null.
	 *  
	 *    
	 * @return List contains an error message for each non-default, unmanaged container that is not stopped.  
	 */
	public static List valUnmanagedGuestsStopped( ResourceDomainDescriptor rdd, ContainerDescriptor[] cds ) {
		
		ArrayList errMsgs = new ArrayList();
		
		ContainerDescriptor[] managedCds = rdd.getContainerDescriptors();
		
        for( int i = 0; cds != null && i < cds.length; i++ ) {
        	
        	ContainerDescriptor cd = cds[i];

        	String idStr = cd.getUniqueIdString();
        	
        	int idx = CdUtils.findCdIndexByUniqueIdString( idStr, managedCds );
        	
        	boolean managed = idx > -1;  // A guest is managed if it is listed in the RDD's container descriptors
        	
        	if( !cd.isDefault() && !managed ) {
                if( !cd.isStopped() ) {
                	// To manage it, you have to stop it.
                	String msg = Utils.getMessageText( MessageKey.VALIDATE_HPVM_UNMANAGED_GUEST, new Object[] { cd.getName(), cd.getHostName() } );
                	errMsgs.add( msg );
                }
            }
		}
		
		return( errMsgs );
	}
	
	
}
