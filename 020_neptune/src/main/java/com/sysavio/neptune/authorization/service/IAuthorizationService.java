package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;

import java.util.Set;

import javax.ejb.Local;

/**
 * Answers what the calling user is authorized to do. Roles are named "module_permission".
 */
@Local
public interface IAuthorizationService {

    /**
     * @return The caller principal's user name.
     */
    public String getUserName();

    /**
     * @param role The role to check.
     * @return True if the caller has the role.
     */
    public boolean isAuthorized(String role);

    /**
     * @param moduleName The module name.
     * @param permissionName The permission name.
     * @return True if the caller has the permission of the module.
     */
    public boolean isAuthorized(String moduleName, String permissionName);

    /**
     * @param permission The permission to check.
     * @return True if the caller has the permission.
     */
    public boolean isAuthorized(IPermission permission);

    /**
     * @return The caller's roles, empty if none.
     */
    public Set<String> getAuthorizedRoles();

    /**
     * @return The caller's permissions, empty if none.
     */
    public Set<IPermission> getAuthorizedPermissions();

    /**
     * @return The caller's permissions grouped by module; modules without one are left out.
     */
    public Set<IModule> getAuthorizedPermissionsByModule();

    /**
     * @param moduleName The module name.
     * @return The caller's permissions of the module, or null if it has none.
     */
    public IModule getAuthorizedPermissionsByModule(String moduleName);
}
