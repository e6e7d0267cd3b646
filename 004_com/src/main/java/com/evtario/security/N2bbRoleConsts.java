/*
 * String constants for seven role names; the Admin role that ModifyRolesAction and RoleBean treat
 * specially is not among them.
 */
package com.evtario.security;

public class N2bbRoleConsts {
	public static final String baseRole = "Base Role";
	public static final String modifyRoles = "Modify Roles";
	public static final String createRoles = "Create Roles";
	public static final String deleteRoles = "Delete Roles";
	public static final String modifyUsers = "Modify Users";
	public static final String createUsers = "Create Users";
	public static final String deleteUsers = "Delete Users";
}
