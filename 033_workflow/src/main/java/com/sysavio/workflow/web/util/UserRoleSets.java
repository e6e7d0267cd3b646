/*
 * Holds a list of users with their roles, set and read through a plain accessor pair.
 */
package com.sysavio.workflow.web.util;

import java.util.List;

class UserRoleSets 
{
    private List<User> usersAndRoles;

    public List<User> getUsersAndRoles() {
        return usersAndRoles;
    }

    public void setUsersAndRoles(List<User> usersAndRoles) {
        this.usersAndRoles = usersAndRoles;
    }
}
