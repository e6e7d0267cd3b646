package com.sysavio.workflow.auth;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Credentials is an encapsulation of all aspects of security normalized together
 * into a single object.
 * 
 *
 *
 */
public class Credentials {
    /**
     * Sets store an action path or section name once, even when several roles or permissions grant
     * it.
     */
    private Set<String> actions = new HashSet<String>();
    private Set<String> sections = new HashSet<String>();
    private Principal   principal;
    private Collection<Role> roles;
    
    private Credentials()
    {
    	// nothing, prevent construction from non-parameterized constructor
    }
    
    /**
     * Builds a new {@link Credentials} instance using the {@link Principal}
     * instance and collection of {@link Role}'s
     * 
     * @param principal the {@link Principal}
     * @param roles the roles
     */
    public Credentials(Principal principal, Collection<Role> roles) {
    	this();
    	
        this.principal = principal;
        this.roles = roles;
        
        // Roles and each role's ACL must be non-null, and empty roles give empty sets. Actions and
        // sections are computed once here, so later role changes do not show in getActions or
        // getSections.
        for (Role role : roles) {
            Set<ACLEntry> acl = role.getACL();
            for (ACLEntry entry : acl) {
                Permission permission = entry.getPermission();
                for (Action action : permission.getActions()) {
                    // cache the action path so lookups are cheap
                    actions.add(action.getPath());
                }
                
                sections.add(permission.getSectionName());
            }
        }
    }
    
    /**
     * Returns the actions allowed by the roles to which this Credentials 
     * instance represents.
     * 
     * @return returns the set of available action paths
     */
    public Set<String> getActions() {
        // This returns the live set, so changes made by a caller alter this Credentials.
        return actions;
    }

    /**
     * Get the principal upon which this {@link Credentials} instance was built
     * 
     * @return the {@link Principal} on which this Credentials instance was built
     */
    public Principal getPrincipal() {
        return principal;
    }
    
    /**
     * Returns the sections of this credentials instance.
     *  
     * Note that no pre-processing is performed here within this method; section
     * names must match in full.
     * 
     * @return returns the set of sections thru which the
     * collection of roles on this credentials instance represent
     */
    public Set<String> getSections() {
    	return sections;
    }


    /**
     * Obtain the name of the {@link Principal}
     * 
     * @return the name of {@link Principal}
     */
    public String getName()
    {
    	return principal.getName();
    }
    
    /**
     * Get the roles for this credentials instance
     * @return collection of roles
     */
    public Collection<Role> getRoles() {
    	return roles;
    }
    
    /**
     * Get all the permissions that exist within the roles for
     * this credentials instance
     * @return collection of permissions
     */
    public Collection<Permission> getPermissions() {
    	// Unlike actions and sections, permissions are rebuilt from the roles on every call.
    	// Duplicates are removed according to Permission's equals and hashCode.
    	Collection<Permission> permissions = new HashSet<Permission>();
    	
    	for (Role role : roles) {
    		Collection<ACLEntry> acl = role.getACL();
    		
    		for (ACLEntry a : acl)
    			permissions.add(a.getPermission());
    	}
    	
    	
    	return permissions;
    }
}
