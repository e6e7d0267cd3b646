package com.sysavio.workflow.auth;

import java.util.Set;

/**
 * {@code IProtectionKeyAware} is an interface intended to be implemented by any class 
 * desiring to be aware of {@link ProtectionKey} objects.
 */

public interface IProtectionKeyAware {
	/**
	 * Obtain the set of protection keys associated with the implementing class
	 * @return the protection keys associated with the implementing class
	 */
	public Set<ProtectionKey> getProtectionKeys();
	/**
	 * Add a new {@link ProtectionKey} to the set of protection keys associated to the implementing class
	 * @param protectionKey the new protection key to be added to the set of protection keys
	 */
	public void addProtectionKey(ProtectionKey protectionKey);
	
}
