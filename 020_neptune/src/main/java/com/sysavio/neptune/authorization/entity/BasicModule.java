package com.sysavio.neptune.authorization.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple value object implementation of IModule. The permission list is never null, so
 * providers may add to the list returned by getPermissions.
 */
public class BasicModule implements IModule {

    private static final long serialVersionUID = -2311527025375418095L;

    private String name;

    private String displayName;

    private List<IPermission> permissions;

    public BasicModule() {
        this(null, null);
    }

    /**
     * @param name The module name.
     * @param displayName The display name.
     */
    public BasicModule(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
        setPermissions(null);
    }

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

    public List<IPermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<IPermission> permissions) {
        this.permissions = (permissions == null) ? new ArrayList<IPermission>() : permissions;
    }

    @Override
    public String toString() {
        return "Module[name='" + name + "', permissions=" + permissions + "]";
    }
}
