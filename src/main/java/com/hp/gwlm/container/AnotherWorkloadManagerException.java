/*
 * Carries the node name and owning manager into the NODE_ANOTHER_RUNNING message when another
 * workload manager runs there.
 */
package com.hp.gwlm.container;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;

public class AnotherWorkloadManagerException extends GwlmException {

    public AnotherWorkloadManagerException(final String nodeName, final String owner) {
        super(MessageKey.NODE_ANOTHER_RUNNING, new Object[]{nodeName, owner});
    }
    
}
