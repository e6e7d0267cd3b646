package com.evtario.security;

/**
 * The realm data of a user: name, password digest, status string and the role (bigRole) the
 * user is mapped to.
 */
public class UserSecurityData {
    private String name;
    private String password;
    private String status;
    private String role;

    public UserSecurityData(String name, String password, String status) {
        this.name = name;
        this.password = password;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getStatus() {
        return status;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
