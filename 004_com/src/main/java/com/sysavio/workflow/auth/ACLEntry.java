/*
 * Pairs a role with a permission. Equality and hash look only at the role's name and at the
 * permission's id, so a Role's ACL set keeps one entry per name and permission pair even when the
 * Role objects are different instances.
 */
package com.sysavio.workflow.auth;

import java.io.Serializable;

/**
 * Grants one {@link Permission} to one {@link Role}.
 */
public class ACLEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Role role;
	private Permission permission;

	public ACLEntry()
	{
	}

	public ACLEntry(Role role, Permission permission)
	{
		this.role = role;
		this.permission = permission;
	}

	public Role getRole()
	{
		return role;
	}

	public void setRole(Role role)
	{
		this.role = role;
	}

	public Permission getPermission()
	{
		return permission;
	}

	public void setPermission(Permission permission)
	{
		this.permission = permission;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ACLEntry))
			return false;
		ACLEntry other = (ACLEntry) o;
		// Roles are compared by name because Role does not override equals; two entries whose
		// roles are null, or have null names, count as the same role here.
		String name = role == null ? null : role.getName();
		String otherName = other.role == null ? null : other.role.getName();
		return (name == null ? otherName == null : name.equals(otherName))
			&& (permission == null ? other.permission == null : permission.equals(other.permission));
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals: a null role or null name adds 0. For example, a role name with hash
		// h and a permission with id 5 give h*31+5.
		return (role == null || role.getName() == null ? 0 : role.getName().hashCode()) * 31
			+ (permission == null ? 0 : permission.hashCode());
	}
}
