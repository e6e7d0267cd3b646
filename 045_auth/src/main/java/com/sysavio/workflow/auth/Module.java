/*
 * Named group of permissions read from configuration, with a display name and an external flag.
 * Permissions are stored by name, so getPermission gives direct lookup for CredentialsManager.
 */
package com.sysavio.workflow.auth;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Module implements Serializable {

    private String name;
    private String displayName;
    /**
     * Null until the first addPermission; getPermissions and getPermission treat null as no
     * permissions.
     */
    private Map<String, Permission> permissions;
    private boolean isExternal = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Collection<Permission> getPermissions() {
        // Returns the map's live values view, so later additions appear in it.
        return permissions == null ? Collections.<Permission>emptyList() : permissions.values();
    }
    
    public Permission getPermission(String name) {
        return permissions == null ? null : permissions.get(name);
    }
    
    public void addPermission(Permission permission) {
        if (permissions == null)
                permissions = new HashMap<String, Permission>();
        // A permission with a name already present replaces the earlier one.
        permissions.put(permission.getName(), permission);
    }
    @Override
    public String toString() {
        return "Name: " + name + ", Display Name: " + displayName + "\nPermissions: \n" + getPermissions();
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }
    
}
