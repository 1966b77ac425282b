package com.hp.gwlm.policy;

import com.hp.gwlm.common.BasicResource;

/**
 * A UtilizationPD indicates the resource pool attempts to set its policy
 * on the fly, based on feedback from utilization metrics.
 * For example, if CPU utilization is too low, then it might decrease
 * the entitlement, whereas if CPU utilization is too high then it
 * might increase the entitlement.  The entitlement is constrained
 * by the minimum and maximum settings.
 */
class UtilizationPD extends BaseUtilizationPD {
    
    static final String DEFAULT_INPUT = "*Resource Utilization*";
    
	private static final long serialVersionUID = 5904786518498147583L;


	UtilizationPD(String newName, String newType) {
        super();
        this.name = newName;
        this.type = newType;
        this.owned = minimum;
        this.target = BaseUtilizationPD.DEFAULT_TARGET;
        this.dataInput = DEFAULT_INPUT;
    }    

    UtilizationPD(String newName, String newType, BasicResource newTarget) {
        super();
        this.name = newName;
        this.type = newType;
        this.owned = minimum;
        this.dataInput = DEFAULT_INPUT;
        this.target = newTarget;
    }    
  
    UtilizationPD(String newName, String newType, Integer newPriority, BasicResource newMin, BasicResource newMax, BasicResource newWeight,
                    BasicResource newTarget, BasicResource newRate) {
        super();
        this.name = newName;
        this.type = newType;    
        this.priority = newPriority;
        this.minimum = newMin;
        this.owned = newMin;
        this.maximum = newMax;        
        this.weight = newWeight;
        this.target = newTarget;
        this.convergenceRate = newRate;
        this.dataInput = DEFAULT_INPUT;
    }    

}
