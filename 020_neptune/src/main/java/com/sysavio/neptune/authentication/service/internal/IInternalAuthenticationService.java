package com.sysavio.neptune.authentication.service.internal;

import com.sysavio.neptune.authentication.service.IAuthenticationService;

import javax.ejb.Local;

/**
 * Authentication against the users of the Neptune database.
 */
@Local
public interface IInternalAuthenticationService extends IAuthenticationService {
}
