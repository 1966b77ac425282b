package com.hp.gwlm.node;

import com.hp.gwlm.util.BundleKey;

/**
 * Exception indicating that an invalid  cluster member exist. 
 * It is thrown on methods calls from remote client that are invoked on an invalid
 * reference to a cluster member.  The probable cause is that the cluster member reference 
 * was invalidated and cached at the client
 * once the cluster member to which it referred is removed or undeployed.
 */
public class InvalidClusterMemberException extends NodeException {


	/**
	 * Constructor.
	 * @param name {@link BundleKey} identifying the detail message of this exception.
	 * @param params the parameters for the message.
	 */
    public InvalidClusterMemberException(BundleKey name, Object[] params) {
        super(name, params);
    }
    

}
