/*
 * Service contract for building a user's credentials and for looking up, adding and resolving
 * protection keys.
 */
package com.sysavio.workflow.auth;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.service.Service;

import java.security.Principal;
import java.util.List;

public interface IAuthorizationManager extends Service {

	/**
	 * Returned by getProtectionKeyIDForName when no key has the name and creation was not
	 * requested.
	 */
	int PROTECTION_KEY_NOT_FOUND = -1;

	Credentials getCredentials(Principal principal)
		throws AuthorizationException;

	List<ProtectionKey> getAllProtectionKeys();

	ProtectionKey getProtectionKey(int protKeyID);

	ProtectionKey getProtectionKey(String name);

	void addProtectionKey(ProtectionKey key);

	int getProtectionKeyIDForName(String protKeyName, boolean createIfNotExists);

}
