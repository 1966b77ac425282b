package com.hp.gwlm.common;

import com.hp.gwlm.node.Version;

import java.io.Serializable;

/**
 * This class is used to transfer information from the Node Agent to the remote
 * CMS
 */
public class NodeInfo implements Serializable {

    private final String agentHost;
    private final String cmsHost;
    private final Version version;
    private final ResourceDomainDescriptor deployedRdd;
    private static final long serialVersionUID = 1000670295720615528L;

    /**
     * Constructor.
     * 
     * @param agent
     *            agent's hostname
     * @param cms
     *            cms's hostname
     * @param ver
     *            agent's version
     * @param rdd
     *            resource domain that this agent resides in
     */
    public NodeInfo(String agent, String cms, Version ver, ResourceDomainDescriptor rdd) {
        agentHost = agent;
        cmsHost = cms;
        version = ver;
        deployedRdd = rdd;
    }

    /**
     * 
     * @return the hostname of the Node
     */
    public String getAgentHost() {
        return agentHost;
    }

    /**
     * 
     * @return the name of the CMS that manages this Node
     */
    public String getCmsHost() {
        return cmsHost;
    }

    /**
     * 
     * @return the version of the Node
     */
    public Version getVersion() {
        return version;
    }

    /**
     * 
     * @return the resource domain that this agent comes from
     */
    public ResourceDomainDescriptor getRdd() {
        return deployedRdd;
    }
}
