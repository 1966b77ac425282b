package com.hp.gwlm.node;

import com.hp.gwlm.common.GwlmCatMsg;
import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.util.BundleKey;

/**
 * Exception indicating an unexpected condition regarding the
 * node on which the node manager is running. The details of the particular exception
 * can be provided as  a {@link BundleKey} and associated parameters
 * or as a {@link GwlmCatMsg}.  Client code should seperate the parameters for
 * a {@link GwlmCatMsg} to calling 
 * {@link Utils#getMessageText(GwlmCatMsg)}.
 * If the code is running in server mode, it should call either
 * {@link Log#log(java.util.logging.Level , BundleKey , Object[] , Throwable )}
 * or {@link Log#log(GwlmCatMsg)}
 */
public class NodeException extends GwlmException {

	/**
	 * Constructor.
	 * @param name {@link BundleKey} identifying the detail message of this exception.
	 * @param params the parameters for the message.
	 */
	public NodeException (BundleKey name, Object[] params) {
		super (name, params);
	}

    /**
	 * Constructor.
     * 
     * @param name {@link BundleKey} identifying the detail message of this exception.
     * @param params the parameters for the message.
     * @param e more detailed exception to be associated with this exception.
     */
    public NodeException(BundleKey name, Object[] params, Throwable e) {
        super(name, params, e);
    }

    /**
     * Constructor.
     * 
     * @param m the gwlm catalog message for this exception
     */
    public NodeException(GwlmCatMsg m) {
        this(m.getKey(), m.getArgs(), (Throwable) m);
    }
    
    /**
     * Constructor.
     *
     * @param e more detailed exception to be associated with this exception.
     */
     public NodeException(Throwable e) {
           super(null, null, e);
     }

}
