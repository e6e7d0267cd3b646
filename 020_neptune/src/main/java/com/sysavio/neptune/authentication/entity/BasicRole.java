package com.sysavio.neptune.authentication.entity;

/**
 * A simple value object implementation of IRole. Roles are equal when their names are.
 */
public class BasicRole implements IRole {

    private static final long serialVersionUID = 2236207415113374431L;

    private final String name;

    private final String moduleName;

    private final String permissionName;

    /**
     * @param name The role name.
     * @param moduleName The module the role governs.
     * @param permissionName The permission the role governs.
     */
    public BasicRole(String name, String moduleName, String permissionName) {
        this.name = name;
        this.moduleName = moduleName;
        this.permissionName = permissionName;
    }

    public String getName() {
        return name;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    @Override
    public int hashCode() {
        return (name == null) ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BasicRole)) {
            return false;
        }
        String otherName = ((BasicRole) obj).name;
        return (name == null) ? otherName == null : name.equals(otherName);
    }

    @Override
    public String toString() {
        return name;
    }
}
