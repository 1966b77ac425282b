/*
 * Signals that no agent is running on the given host, wrapping the cause.
 */
package com.hp.gwlm.node;

import com.hp.gwlm.common.GwlmException;

public class AgentNotRunningException extends GwlmException {

    public AgentNotRunningException (String hostName, Throwable e) {
        super (hostName, e);
    }    

}
