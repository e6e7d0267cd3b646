package com.sysavio.neptune.rolemgmt.service.internal;

import com.sysavio.neptune.rolemgmt.service.IRoleManager;

import javax.ejb.Local;

/**
 * The role manager of the roles kept in the Neptune database.
 */
@Local
public interface IInternalRoleManager extends IRoleManager {
}
