package com.sysavio.workflow.auth;

import java.util.SortedSet;

/**
 * Interface to the external user provider for user tasks.
 *
 */
public interface IUserProvider {

    /**
     * returns the users with user task permissions
     *
     * @return a sorted set of users
     */
    public SortedSet<User> getUsersWithUserTaskPermissions();

}
