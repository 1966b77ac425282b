package com.hp.gwlm.common;

import java.io.Serializable;
import java.util.List;

/**
 * A class encapsulating the results of a successful deploy.
 */
public class DeployResult
    implements Serializable
{
    private final ResourceDomainDescriptor deployedRDD;
    private final List deployWarnings;

    private static final long serialVersionUID = 1000670295720615528L;

    public DeployResult(final ResourceDomainDescriptor rdd, final List warnings)
    {
        deployedRDD = rdd;
        deployWarnings = warnings;
    }

    /**
     * Returns the deployed RDD.
     */
    public ResourceDomainDescriptor getRDD()
    {
        return deployedRDD;
    }

    /**
     * Returns the deploy warnings as Strings, or null if there are none.
     */
    public String[] getWarnings()
    {
        if (null == deployWarnings) {
            return null;
        }
        return (String[]) deployWarnings.toArray(new String[deployWarnings.size()]);
    }
}
