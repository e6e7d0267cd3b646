package com.sysavio.neptune.authentication.service.internal;

import com.sysavio.neptune.authentication.service.IAuthenticationService;

import javax.ejb.Local;

/**
 * Authentication against an external (LDAP) directory.
 */
@Local
public interface IExternalAuthenticationService extends IAuthenticationService {
}
