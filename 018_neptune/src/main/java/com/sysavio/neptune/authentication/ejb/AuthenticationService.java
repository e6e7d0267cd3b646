package com.sysavio.neptune.authentication.ejb;

import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;
import com.sysavio.neptune.authentication.service.IAuthenticationService;
import com.sysavio.neptune.authentication.service.internal.IExternalAuthenticationService;
import com.sysavio.neptune.authentication.service.internal.IInternalAuthenticationService;
import com.sysavio.neptune.realm.ldap.service.IUserLdapContext;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Exposes an EJB3 implementation of the IAuthenticationService interface.
 * 
 */
@Stateless
@RunAs("NeptuneAuthentication")
public class AuthenticationService implements IAuthenticationService {

	@EJB
	IInternalAuthenticationService internalService;
	
	@EJB
	IExternalAuthenticationService externalService;
	
	@EJB
	IUserLdapContext ldapContext;

	/**
	 * Delegates to the IInternalAuthenticationService / IExternalAuthenticationService, depending on whether
	 * the external user model is enabled in the LDAP context.
	 * 
	 * @see com.sysavio.neptune.authentication.service.IAuthenticationService#authenticateUser(java.lang.String, java.lang.String)
	 */
	public IAuthenticationResponse authenticateUser(String userName, String password) {		
		return getService().authenticateUser(userName, password);
	}
	
	private IAuthenticationService getService() {
		IAuthenticationService service = null;
		
		if (ldapContext.isExternalUserModelEnabled() )
		{
			service = externalService;
		}
		else
		{
			service = internalService;
		}
		
		return service;
	}
}
