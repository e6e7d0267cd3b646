package com.sysavio.neptune.authentication.entity;

import java.io.Serializable;

/**
 * The role interface represents a persistable grouping of permissions.
 *
 */
public interface IRole extends Serializable {
    
    /**
     * Get the name of the role.
     * 
     * @return The role name.
     */
    public String getName();
    
    /**
     * Get the name of the module the role governs.
     * 
     * @return The name of the module the role governs.
     */
    public String getModuleName();
    
    /**
     * Get the name of the permission the role governs.
     * 
     * @return The name of the permission the role governs.
     */
    public String getPermissionName();
    
}
