package com.sysavio.neptune.authorization.entity;

/**
 * A simple value object implementation of IPermission.
 */
public class BasicPermission implements IPermission {

    private static final long serialVersionUID = 4517385420611893740L;

    private String name;

    private String displayName;

    private String moduleName;

    public BasicPermission() {
        this(null, null, null);
    }

    /**
     * @param name The permission name.
     * @param displayName The display name.
     * @param moduleName The name of the owning module.
     */
    public BasicPermission(String name, String displayName, String moduleName) {
        this.name = name;
        this.displayName = displayName;
        this.moduleName = moduleName;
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

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public String toString() {
        return "Permission[module='" + moduleName + "', name='" + name + "']";
    }
}
