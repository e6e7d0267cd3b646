/*
 * Declares the local EJB contract for user records: listing, lookup by key or by name, finding
 * users that hold a permission on a target, create and update calls that may throw
 * ValidationException, single or bulk deletion, and changing active status.
 */
package com.sysavio.neptune.usermgmt.service;

import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.validation.ValidationException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface IUserManager
{
	public List<User> getUsers();
	public User getUser(UserKey key);
	public User getUser(String name);
	public List<User> getUsersWithPermission(String target, String permission);
	public User createUser(User u)throws ValidationException;
	public User updateUser(User u)throws ValidationException;
	public User updateUserWithPassword(User u)throws ValidationException;
	public boolean deleteUser(UserKey key);
	public boolean deleteUsers(UserKey... keys);
	public User setActiveStatus(UserKey key, boolean isActive);
	public boolean isReadOnly();
}
