/*
 * Groups the permissions shown for one named area, each pairing a display label with a web.xml
 * role name; ModuleAreaList collects these lists per module.
 */
package com.evtario.security;

import java.util.LinkedList;
import java.util.List;

public class AreaPermissionList {

	private String areaName;
	private List permissions = new LinkedList();

	public AreaPermissionList(String areaName) {
		this.areaName = areaName;
	}
	
	/**
	 * Keeps the given list itself, so later addPermission calls add to the caller's list.
	 */
	public AreaPermissionList(String areaName, List permissions) {
		this.areaName = areaName;
		this.permissions = permissions;
	}
	
	public String getAreaName() {
		return this.areaName;
	}
	
	public List getPermissions() {
		return this.permissions;
	}
	
	public void addPermission(String display, String webXMLRole) {
		this.permissions.add(new Permission(display, webXMLRole));
	}
	
	public boolean isEmpty() {
		return this.permissions.isEmpty();
	}
	
	public class Permission {
		private String display;
		private String webXMLRole;
		
		public Permission(String display, String webXMLRole) {
			this.display = display;
			this.webXMLRole = webXMLRole;
		}
		
		public String getDisplay() {
			return this.display;
		}
		
		public String getWebXMLRole() {
			return this.webXMLRole;
		}
	}
}
