package com.sysavio.neptune.authentication.entity;

import java.io.Serializable;
import java.util.Set;

/**
 * This interface represents a persistable user.  Users represent a group of 
 * credentials that will result in certain permissions for the system.
 */
public interface IUser extends Serializable {
    
    /**
     * Get the unique username.
     * 
     * @return The username.  This value will be unique.
     */
    public String getUserName();
    
    /**
     * Determine if the user is active or not.
     * 
     * @return TRUE if the user is active and can be authenticated.  Otherwise, FALSE.
     */
    public boolean isActive();
    
    /**
     * Get the user's first name.
     * 
     * @return The first name.
     */
    public String getFirstName();
    
    /**
     * Get the user's last name.
     * 
     * @return The last name.
     */
    public String getLastName();
    
    /**
     * Get the list of roles for the user.
     * 
     * @return The roles.
     */
    public Set<IRole> getRoles();

}
