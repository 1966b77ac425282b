/*
 * Exposes a LicenseResult through the VSELicense interface, passing trial, validity and expiration
 * queries to the wrapped result.
 */
package com.hp.gwlm.vse;

import com.hp.gwlm.common.LicenseResult;
import com.hp.vse.datamgr.repository.VSELicense;

import java.util.Date;

class VSELicenseImpl implements VSELicense {
    private LicenseResult license;
    
    /**
     * Returned for every license, whatever the wrapped result holds.
     */
    private static final String LTU_PRODUCT_ID = "T2762AA";
    
    VSELicenseImpl(LicenseResult license)
    {
        this.license = license;
    }
    
    public boolean isTrial()
    {
        return license.isTrial();
    }
    
    public boolean isValid()
    {
        return license.isValid();
    }
    
    public String getProductID()
    {
        return LTU_PRODUCT_ID;
    }
    
	public Date getTrialExpiration()
	{
		// The expiration comes from the result even when isTrial reports false.
		return license.getExpiration();
	}
}
