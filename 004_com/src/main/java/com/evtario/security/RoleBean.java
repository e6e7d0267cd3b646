/*
 * Carries one role's name, description and user count for display, with getters that turn null
 * text into empty strings.
 */
package com.evtario.security;

public final class RoleBean {
    private String n2RoleName;
    private String description;
    private int userCount;

    /**
     * Whether this is the Admin role.
     */
    public boolean isAdminRole() {
        // Matches Admin in any letter case, as ModifyRolesAction does when it refuses to delete
        // that role.
        return (n2RoleName != null && n2RoleName.equalsIgnoreCase("Admin"));
    }

    public String getN2RoleName() {
        return (n2RoleName == null ? "" : n2RoleName);
    }

    public String getDescription() {
        return (description == null ? "" : description);
    }

    public void setN2RoleName(String n2RoleName) {
        this.n2RoleName = n2RoleName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

}
