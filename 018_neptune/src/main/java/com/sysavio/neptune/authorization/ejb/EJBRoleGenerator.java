/*
 * Builds EJB role names by joining a module name and a permission name with an underscore; either
 * argument form needs non-null names.
 */
package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;

import javax.annotation.security.PermitAll;
import javax.ejb.Stateless;

/**
 * Implementation of the IEJB3RoleGenerator that simply combines the module name / permission name into a single
 * string in the form, "moduleName_permissionName".
 * 
 */
@Stateless
@PermitAll
public class EJBRoleGenerator implements IEJB3RoleGenerator {

	public String generateRole(String moduleName, String permissionName) {
		
		// Both names are required; a null throws IllegalArgumentException instead of building a
		// name containing "null".
		if (moduleName == null || permissionName == null)
		{
			String msg = "The module name or permission name cannot be null.";
			throw new IllegalArgumentException(msg);
		}
		
		// For example, module "billing" and permission "view" give "billing_view".
		String roleName = moduleName + "_" + permissionName;
		
		return roleName;		
	}
	
	public String generateRole(IPermission permission) {
		if (permission == null)
		{
			String msg = "The permission cannot null.";
			throw new IllegalArgumentException(msg);								
		}
		
		// Delegates to the two-argument form, so null names inside the permission are also
		// rejected.
		return generateRole(permission.getModuleName(), permission.getName());
	}
}
