/*
 * A named group of permissions, each stored under its own name.
 */
package com.sysavio.workflow.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Module {
	
	private String name;
	/**
	 * The map stays null until the first permission is added.
	 */
	private Map<String, Permission> permissions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<Permission> getPermissions() {
		// When permissions exist, this returns the map's values view rather than a copy.
		return permissions == null ? Collections.<Permission>emptyList() : permissions.values();
	}
	
	public Permission getPermission(String name) {
		// the map is only created once a permission has been added
		return permissions == null ? null : permissions.get(name);
	}

	public void addPermission(Permission permission) {
		if (permissions == null) {
			permissions = new HashMap<String, Permission>();
		}
		
		// Adding a permission whose name is already present replaces the earlier one.
		permissions.put(permission.getName(), permission);
	}
	
	@Override
	public String toString() {
		return name;
	}

}
