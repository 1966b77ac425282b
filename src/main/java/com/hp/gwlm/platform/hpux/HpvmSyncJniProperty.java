/*
 * Declares the agent-scope on/off property that picks the synchronized Hpvm variant; its default
 * is off.
 */
package com.hp.gwlm.platform.hpux;

import com.hp.gwlm.common.GwlmOnOffProperty;

class HpvmSyncJniProperty extends GwlmOnOffProperty {
    static final String PROPERTY_NAME = "com.hp.gwlm.platform.syncHpvmJni";
    private static final boolean DEFAULT = false;
    HpvmSyncJniProperty() {
        super("agent", PROPERTY_NAME, DEFAULT);
    }
}
