/*
 * Mutable bean holding an authenticated user's name, active flag, first and last name, and roles.
 * The role set is never null: it starts empty, and setRoles turns null into a fresh empty set.
 * getRoles returns the held set itself, so changes made to it show in the user.
 */
package com.sysavio.neptune.authentication.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple value object implementation of IUser, handed out by the authentication services.
 */
public class BasicUser implements IUser {

    private static final long serialVersionUID = -1596254617367785010L;

    private String userName;

    private boolean active;

    private String firstName;

    private String lastName;

    /**
     * A HashSet, so roles that are equal by their own equals and hashCode are kept once.
     */
    private Set<IRole> roles = new HashSet<IRole>();

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Set<IRole> getRoles() {
        return roles;
    }

    public void setRoles(Set<IRole> roles) {
        this.roles = (roles == null) ? new HashSet<IRole>() : roles;
    }
}
