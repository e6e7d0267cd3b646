/*
 * Pairs a module name with the list of AreaPermissionList objects for its areas, keeping the list
 * as passed in.
 */
package com.evtario.security;

import java.util.List;

public class ModuleAreaList {
	private String moduleName;
	private List areaPermissionLists;

	public ModuleAreaList(String moduleName, List areaPermissionLists) {
		this.moduleName = moduleName;
		this.areaPermissionLists = areaPermissionLists;
	}
	
	public String getModuleName() {
		return this.moduleName;
	}
	
	public List getAreaPermissionLists() {
		return this.areaPermissionLists;
	}
}
