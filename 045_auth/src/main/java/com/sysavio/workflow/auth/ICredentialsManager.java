/*
 * Contract for services that build Credentials for a principal, failing with CredentialException.
 */
package com.sysavio.workflow.auth;

import com.sysavio.workflow.core.service.Service;

import java.security.Principal;

public interface ICredentialsManager extends Service {

    Credentials getCredentials(Principal principal) throws CredentialException;
}
