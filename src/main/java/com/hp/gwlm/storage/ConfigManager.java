package com.hp.gwlm.storage;

import com.hp.gwlm.common.PolicyDescriptor;
import com.hp.gwlm.common.ResourceDomainDescriptor;
import com.hp.gwlm.common.Workload;
import com.hp.gwlm.storage.utils.ConfigTransport;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * This interface provides services for updating, reading and creating
 * GWLM configurations.
 */
public interface ConfigManager extends Remote {
    public static final String NAME = "GWLMConfigurationManager";

    public long createUniqueWkldID()throws StorageException, RemoteException;
    public long createUniquePDID()throws StorageException, RemoteException;
    public long createUniqueCDID()throws StorageException, RemoteException;
    public long createUniqueRDDID()throws StorageException, RemoteException;

    public void remove(Workload w)
            throws StorageException, RemoteException;

    public void remove(PolicyDescriptor p)
            throws StorageException, RemoteException;

    public void remove(ResourceDomainDescriptor r)
            throws StorageException, RemoteException;

    /*
     * Returns the date that the configuration was last updated.
     */
    public Date getLastUpdateTime()
            throws StorageException, RemoteException;

    /**
     * Updates the persistable state of this configuration.
     *
     * @param config the new configuration
     */
    public Date storeConfiguration(ConfigTransport config)
            throws StorageException, RemoteException;

    /**
     * Gets the current config.
     */
    public ConfigTransport getCurrentConfiguration()
            throws StorageException, RemoteException;
}
