/*
 * Wraps a UI failure as a GwlmException, passing either plain text or a GwlmUIMsg's message as the
 * single template argument.
 */
package com.hp.gwlm.ui;

import com.hp.gwlm.common.GwlmException;
import com.hp.gwlm.common.MessageKey;

public class GwlmUIException extends GwlmException {

    public GwlmUIException(String message) {
	super(MessageKey.GUI_TEMPLATE_ERROR, 
		new Object[] {
		    message });
    }

    public GwlmUIException(GwlmUIMsg uiMsg) {
	super(MessageKey.GUI_TEMPLATE_EXCEPTION, 
		new Object[] {
		    uiMsg.getMessage() });
    }

}
