/*
 * Plugs this package's implementations into VSEFactory: each method returns a newly built
 * repository manager, license manager or workload builder, so callers never share an instance.
 */
package com.hp.gwlm.vse;

import com.hp.vse.datamgr.repository.VSEFactory;
import com.hp.vse.datamgr.repository.VSELicenseManager;
import com.hp.vse.datamgr.repository.VSERepositoryException;
import com.hp.vse.datamgr.repository.VSERepositoryManager;
import com.hp.vse.datamgr.repository.VSEWorkloadBuilder;

public class VSEFactoryImpl extends VSEFactory {
    
    public VSERepositoryManager create() throws VSERepositoryException {
        return new VSERepositoryManagerImpl();
    }
    
    public VSELicenseManager createLicenseMgr() throws VSERepositoryException
    {
        return new VSELicenseManagerImpl();
    }

    /**
     * A fresh builder per call keeps each caller's collected workload fields apart.
     */
    public VSEWorkloadBuilder createWorkloadBuilder() throws VSERepositoryException
    {
        return new VSEWorkloadBuilderImpl();
    }
}
