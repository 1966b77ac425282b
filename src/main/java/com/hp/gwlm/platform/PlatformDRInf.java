package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * This interface acts as the shim between Java and the native DR/rendezvous API calls.
 */
public interface PlatformDRInf
{
    /**
     * Create a new rendezvous instance with the specified name.
     *
     * @param name name of rendezvous instance
     * @return unique identifier for this rendezvous instance
     * @exception PlatformException The native operation failed.
     */
    long createRendezvous(String name)
       throws PlatformException;

    /**
     * Destructs an existing rendezvous instance.
     *
     * @param id native rendezvous ID
     * @param name name of rendezvous instance
     * @exception PlatformException The native operation failed.
     */
    void destructRendezvous(long id, String name)
       throws PlatformException;

    /**
     * Returns a boolean indicating the existence or not of the rendezvous.
     *
     * @param name name of rendezvous instance
     */
    boolean rendezvousExists(String name)
       throws PlatformException;

    /**
     * Reads the current DR value specified by the rendezvous.
     *
     * @param id native rendezvous ID
     * @return current rendezvous DR value
     */
    double getValue(long id);

    /**
     * Reads the timestamp of when the current DR value specified by the
     * rendezvous was taken.
     *
     * @param id native rendezvous ID
     * @return timestamp value of when the current DR value was recorded
     */
    long getTimestamp(long id);

    /**
     * Starts listening for DR values over this rendezvous channel.
     *
     * @param id native rendezvous identifier
     * @return identifier for the listener
     * @exception PlatformException The native operation failed.
     */
    int listenRendezvous(long id)
       throws PlatformException;
}
