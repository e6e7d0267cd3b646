/*
 * Holds one admin-UI user as plain string properties that are filled and read only through the
 * setters and getters. No setter checks or converts its value. The one derived read is getPhone,
 * which never returns null, and toString shows the bean as its user name. A fixed serialVersionUID
 * lets the bean be serialized with a stable version number.
 */
package com.evtario.user;

import java.io.Serializable;

/**
 * A user of the admin UI: the user_data row joined with the security data (role, status) of the
 * realm tables. The password is only set when a user is saved or its password changed.
 */
public class UserBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userName;
    private String password;
    private String firstName;
    private String lastName;
    private String roleName;
    private String status;
    private String email;
    private String phone;
    private String extn;
    private String employeeId;
    private String department;
    private String location;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The phone number as stored: the area, first and last parts joined without separators.
     */
    public String getPhone() {
        // A null phone reads as the empty string, so callers of this getter never get null, while
        // setPhone stores whatever it is given, null included.
        return phone == null ? "" : phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getExtn() {
        return extn;
    }

    public void setExtn(String extn) {
        this.extn = extn;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String toString() {
        // Shows the bean as its user name alone, so a bean with no name set turns into null
        // wherever it is made into text.
        return userName;
    }
}
