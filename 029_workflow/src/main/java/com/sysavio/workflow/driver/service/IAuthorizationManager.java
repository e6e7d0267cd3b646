package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.service.Service;

import java.util.List;

public interface IAuthorizationManager extends Service {
    
    /**
     * Sentinel ID of -1, kept as an int so that an int-returning ID lookup can signal "no key".
     */
    public static final int PROTECTION_KEY_NOT_FOUND = -1;
    
    public List<ProtectionKey> getAllProtectionKeys();
    
    public ProtectionKey getProtectionKey(int keyId);
    
    /**
     * The template reader treats a null result here as "no such key" and then creates one with
     * addProtectionKey.
     */
    public ProtectionKey getProtectionKey(final String name);
    
    public void addProtectionKey(final ProtectionKey key);
    
    /**
     * First checks if a protection key already exists with the given name.
     * If found, the protection key's ID is returned. If not found, 
     * a new protection key may be created at the user's discretion. If
     * specified, the new protection key's ID is returned.
     * @param name
     * @param create
     * @return
     */
    public int getProtectionKeyIDForName(final String name, boolean create);
}
