package com.hp.gwlm.conditions;

import com.hp.gwlm.common.Condition;
import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.util.Utils;

import java.io.File;
import java.io.Serializable;

/**
 * Condition which is met if the given file exists. 
 * The condition is met when a file with the same name as the policy is located  
 * in ${GWLM_OPT}/conditions/.
 */
public class FileCondition implements Condition, Serializable {
    
    /** The name of the file to look for */
    private String filename;
    
    
    /** 
     * Package private constructor which is only called by the ConditionFactory.
     * The clause carries no parameters; the file name is derived from the 
     * policy name in setPath().
     * @param cc The FileClause of the constructor
     */
    FileCondition(FileClause cc) {
    }
    
    
    /**
     * Sets the file to look for to ${GWLM_OPT}/conditions/${policyname}.
     * @param pd The policy whose name is used as file name
     */
    public void setPath(PolicyDescriptor pd) {
        // The policy name is appended as-is, so a policy named web yields
        // ${GWLM_OPT}/conditions/web; each call replaces the earlier path.
        filename = Utils.getGwlmOpt() + "/conditions/" + pd.getName();
    }


    /**
     * Returns true if the location ${GWLM_OPT}/conditions/${policyname} exists. 
     * @return result true if the file exists
     */
    public boolean isMet() {
        // Checked on every call, so creating or deleting the file switches the condition. A
        // directory of that name also counts. Before setPath runs, filename is null and File
        // throws NullPointerException.
        return (new File(filename)).exists();
    }
}
