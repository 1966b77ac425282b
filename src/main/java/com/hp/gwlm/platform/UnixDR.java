package com.hp.gwlm.platform;

import com.hp.gwlm.common.PlatformException;

/**
 * UnixDR provides the common Unix DR support which
 * provides a rendezvous monitoring point for resource groups.
 */
public abstract class UnixDR extends AbstractPlatform implements PlatformDRInf
{
   protected UnixDR(PlatformSession session)
   {
      super(session);
   }

   /**
    * @see PlatformDRInf#createRendezvous
    */
   public synchronized native long createRendezvous(String name)
      throws PlatformException;

   /**
    * @see PlatformDRInf#destructRendezvous
    */
   public synchronized native void destructRendezvous(long id, String name)
      throws PlatformException;

   /**
    * @see PlatformDRInf#rendezvousExists
    */
   public native boolean rendezvousExists(String name)
      throws PlatformException;

   /**
    * @see PlatformDRInf#getValue
    */
   public native double getValue(long id);

   /**
    * @see PlatformDRInf#getTimestamp
    */
   public native long getTimestamp(long id);

   /**
    * @see PlatformDRInf#listenRendezvous
    */
   public native int listenRendezvous(long id)
      throws PlatformException;
}
