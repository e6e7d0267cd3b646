package com.sysavio.workflow.auth.domain;

import java.util.Set;

/**
 * Implemented by objects guarded by protection keys; callers read the whole key set and add keys
 * one at a time.
 */
public interface IProtectionKeyAware
{

   /**
    * Returns a set of protection keys for the given object.
    * 
    * @return The associated protection keys.
    */
   Set<ProtectionKey> getProtectionKeys();

   /**
    * Adds a protection key to the list of protection keys associated with the
    * object.
    * 
    * @param protectionKey
    *           The protection key which should be added to the guarded object.
    */
   void addProtectionKey(ProtectionKey protectionKey);
}
