package com.sysavio.neptune.authorization.service.internal;

import com.sysavio.neptune.authorization.entity.IPermission;

import javax.ejb.Local;

/**
 * Builds the EJB3 role name of a module permission.
 */
@Local
public interface IEJB3RoleGenerator {

    public String generateRole(String moduleName, String permissionName);

    public String generateRole(IPermission permission);
}
