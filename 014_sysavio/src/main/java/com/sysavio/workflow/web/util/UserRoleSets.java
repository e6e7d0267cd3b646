/*
 * Plain holder for a list of users and their roles, read and replaced through a getter and setter.
 */
package com.sysavio.workflow.web.util;

import java.util.List;

class UserRoleSets {
    private List<User> usersAndRoles;

    public List<User> getUsersAndRoles() {
        return usersAndRoles;
    }

    public void setUsersAndRoles(List<User> usersAndRoles) {
        this.usersAndRoles = usersAndRoles;
    }
}
