package com.hp.gwlm.controls;

import com.hp.gwlm.common.GwlmOnOffProperty;

/**
 * Configurable property is utilized at startup time, so if the in-memory
 * value of the property changes, the ContainerControl will not match
 * the new, in-memory configuration.
 * 
 *
 */
class HpvmCappingProperty extends GwlmOnOffProperty {

  HpvmCappingProperty() {
    super(
        "agent",
        "com.hp.gwlm.control.hpvm.capping",
        true);
  }
 
}
