/*
 * Declares the local EJB contract for listing, fetching, creating, updating and deleting roles by
 * RoleKey, with create and update able to reject input through ValidationException.
 */
package com.sysavio.neptune.rolemgmt.service;

import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.validation.ValidationException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface IRoleManager
{
	public List<Role> getRoles();
	public Role getRole(RoleKey key);
	public Role createRole(Role r)throws ValidationException;
	public Role updateRole(Role r)throws ValidationException;
	public boolean deleteRole(RoleKey key);
	public boolean deleteRoles(RoleKey... keys);
	public boolean isReadOnly();
}
