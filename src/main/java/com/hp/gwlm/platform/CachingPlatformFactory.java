package com.hp.gwlm.platform;

import java.util.Map;
import java.util.TreeMap;

/**
 * Thin wrapper on the platform factory class to cache the created
 * platform objects if a session isn't specified.
 */
class CachingPlatformFactory extends PlatformFactory
{
   private Map platMap = new TreeMap();
   
   Object create(String type, PlatformSession session)
   {
      return super.create(type, session);
   }

   Object create(String type)
   {
      Object instance = platMap.get(type);
      if (instance != null)
      {
         return instance;
      }
      instance = super.create(type);
      platMap.put(type, instance);
      return instance;
   }
}
