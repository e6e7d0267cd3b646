/*
 * Holds one role's name, description and user count, and its getters turn a null name or
 * description into an empty string.
 */
package com.evtario.security;

public final class RoleBean{

    private String n2RoleName;
    private String description;  
    private int userCount;
    
    /**
     * The name "Admin" matches in any letter case, and a null name never counts as the admin role.
     */
    public boolean isAdminRole(){
        if(n2RoleName != null && n2RoleName.equalsIgnoreCase("Admin")){
            return true;
        }
        
        return false;
    }

    public String getN2RoleName() {
        return n2RoleName == null ? "" : n2RoleName;
    }

    public String getDescription() {
        return description == null ? "" : description;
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
