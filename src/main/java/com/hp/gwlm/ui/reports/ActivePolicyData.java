/*
 * Holds one sample of a time paired with two policy descriptors, one kept as the policy and one as
 * the active policy, set once by the constructor and read back through getters without setters.
 */
package com.hp.gwlm.ui.reports;

import com.hp.gwlm.common.PolicyDescriptor;

import java.util.Calendar;

public class ActivePolicyData {
    private Calendar time;
    private PolicyDescriptor policy;
    private PolicyDescriptor active;
    
    public ActivePolicyData(Calendar time, PolicyDescriptor policy, PolicyDescriptor active){
        this.time = time;
        this.policy = policy;
        this.active = active;
    }

    public Calendar getTime(){
        return time;
    }
    
    public PolicyDescriptor getPolicy(){
        return policy;
    }
    
    public PolicyDescriptor getActive(){
        return active;
    }
}
