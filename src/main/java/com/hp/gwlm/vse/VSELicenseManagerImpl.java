/*
 * Answers version and license queries for one host by building a NodeMgrs over that single
 * hostname and asking its one node manager. Both methods take the same steps and wrap any
 * exception in VSERepositoryException.
 */
package com.hp.gwlm.vse;

import com.hp.gwlm.node.NodeMgr;
import com.hp.gwlm.node.NodeMgrs;
import com.hp.vse.datamgr.repository.VSELicense;
import com.hp.vse.datamgr.repository.VSELicenseManager;
import com.hp.vse.datamgr.repository.VSERepositoryException;
import com.hp.vse.datamgr.repository.VSEVersion;

class VSELicenseManagerImpl implements VSELicenseManager {
    
    public VSEVersion getVersion(String hostname) throws VSERepositoryException
    {
		try
		{
			NodeMgrs agents = new NodeMgrs(new String[] {hostname});
			NodeMgr[] nm = agents.getNodeMgrs();
			// One manager is expected for one hostname. When assertions are disabled this check is
			// skipped, and only index 0 is read.
			assert nm.length == 1;
			return new VSEVersionImpl(nm[0].getVersion());
		} catch (Exception e) {
			throw new VSERepositoryException(e);
		}
    }
 
    public VSELicense getLicense(String hostname) throws VSERepositoryException
    {
		try
		{
			NodeMgrs agents = new NodeMgrs(new String[] {hostname});
			NodeMgr[] nm = agents.getNodeMgrs();
			assert nm.length == 1;
			return new VSELicenseImpl(nm[0].checkLicense());
		} catch (Exception e) {
			throw new VSERepositoryException(e);
		}
    }
}
