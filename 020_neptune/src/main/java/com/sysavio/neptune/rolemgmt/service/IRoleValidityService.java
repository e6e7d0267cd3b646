package com.sysavio.neptune.rolemgmt.service;

import com.sysavio.neptune.realm.persist.Role;

/**
 * An application check run on a role before it is stored.
 */
public interface IRoleValidityService {

    /**
     * @param role The role to check.
     * @throws RoleValidationException if the application does not accept the role.
     */
    public void validate(Role role) throws RoleValidationException;
}
