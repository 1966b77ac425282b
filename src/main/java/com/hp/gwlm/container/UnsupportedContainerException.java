package com.hp.gwlm.container;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;

/**
 * Thrown when a container type cannot be managed on this platform.
 */
public class UnsupportedContainerException extends GwlmException {

    private static final long serialVersionUID = -1580402937153094721L;

    /** @param containerType the type that is not supported, e.g. "vpar" */
    public UnsupportedContainerException(final String containerType) {
        super(MessageKey.UNSUPP_CONTAINER, new Object[] { containerType });
    }
}
