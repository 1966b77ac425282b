/*
 * Adapts a PolicyDescriptor to the VSEPolicy interface. It passes the ID, name and description
 * straight through and builds page links from the descriptor's ID.
 */
package com.hp.gwlm.vse;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.vse.datamgr.repository.VSEPolicy;

class VSEPolicyImpl implements VSEPolicy {
    private PolicyDescriptor pd;
    
    /**
     * Both prefixes already carry a query string, so the link builders below add further
     * parameters after an ampersand.
     */
    static final String URL_EDIT = "/policyedit?command=edit";
    static final String URL_VIEW = "/policyedit?command=edit";
    
    VSEPolicyImpl(PolicyDescriptor pd)
    {
        this.pd = pd;
    }
    
    public long getID()
    {
        return pd.getID();
    }
    
    public String getName()
    {
        return pd.getName();
    }
    
    public String getDescription()
    {
        return pd.getDescription();
    }
    
    public String[] getSRDPageURL()
    {
        throw new UnsupportedOperationException("Unsupported Operation");    
    }
    
    public String getPrimarySRDPageURL() {
    	throw new UnsupportedOperationException("Unsupported Operation");    
    }
    
    public String getReportPageURL()
    {
        throw new UnsupportedOperationException("Unsupported Operation");    
    }
    
    public String getEditPageURL()
    {
        // For a policy with ID 42 this gives /policyedit?command=edit&vseSelectedPolicy=42. The ID
        // is read from the descriptor on each call.
        return URL_EDIT + "&" + "vseSelectedPolicy=" + pd.getID();
    }
    
    public String getDeletePageURL()
    {
        return "javascript:alert('getDeletePageURL() is unsupported');";
    }
    
	public String getPropertyPageURL() {
		// Built the same way as the edit link, but from URL_VIEW.
		return URL_VIEW + "&" + "vseSelectedPolicy=" + pd.getID();
	}
}
