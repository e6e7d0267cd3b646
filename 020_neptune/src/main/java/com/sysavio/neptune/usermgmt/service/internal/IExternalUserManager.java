package com.sysavio.neptune.usermgmt.service.internal;

import com.sysavio.neptune.usermgmt.service.IUserManager;

import javax.ejb.Local;

/**
 * The user manager as the external (LDAP) authentication sees it: users are found by the
 * external key (the directory DN) of their UserKey.
 */
@Local
public interface IExternalUserManager extends IUserManager {
}
