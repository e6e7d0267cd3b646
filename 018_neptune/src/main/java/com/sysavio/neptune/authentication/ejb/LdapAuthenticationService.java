package com.sysavio.neptune.authentication.ejb;

import com.sysavio.neptune.authentication.entity.AuthenticationResponse;
import com.sysavio.neptune.authentication.entity.BasicRole;
import com.sysavio.neptune.authentication.entity.BasicUser;
import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;
import com.sysavio.neptune.authentication.entity.IRole;
import com.sysavio.neptune.authentication.service.internal.IExternalAuthenticationService;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;
import com.sysavio.neptune.realm.ldap.service.IUserLdapContext;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.usermgmt.service.internal.IExternalUserManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.Context;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Implementation of the IAuthenticationService that authenticates a user against an external
 * LDAP directory.  This service does not check a user's password itself.  Rather,
 * the service connects to the LDAP directory and relies on the LDAP directory's internal logic to
 * validate the target user.
 * 
 */
@Stateless
@RunAs("NeptuneAuthenticator")
@Local(IExternalAuthenticationService.class)
public class LdapAuthenticationService implements IExternalAuthenticationService {
	
	private static final Logger logger = Logger.getLogger(LdapAuthenticationService.class);

	@EJB
	IUserLdapContext userLdapContext;
	
	@EJB
	IExternalUserManager userManager;
	
	@EJB
	protected IEJB3RoleGenerator roleGenerator;
	
	/**
	 * This implementation follows the following steps:
	 * 
	 * 1. Initiate an Ldap context.
	 * 2. If the context fails to open, the user fails authentication.
	 * 3. Lookup the persisted user in the Neptune database.
	 * 4. Proceed with Neptune's user to get the user's Neptune roles.
	 * 
	 * @see com.sysavio.neptune.authentication.service.IAuthenticationService#authenticateUser(java.lang.String, java.lang.String)
	 */
	public IAuthenticationResponse authenticateUser(String userName, String password) {
		
		if (userName == null || userName.trim().length() == 0)
		{
			return new AuthenticationResponse(null, "The user name cannot be null / blank.");
		}
		
		if (password == null || password.trim().length() == 0)
		{
			return new AuthenticationResponse(null, "The password cannot be null / blank.");
		}
		
		// This is the attribute name for the DN (our unique key) used in the LDAP directory server.
		// "ou" could also be a value- depending on the company that maintains / manages your LDAP
		// directory server.
		final String userUniqueIDAttributeRedHat = "uid";
		
		// This is the name portion of our DN. 
		final String userNameIdentifierRedHat = "People";
		
		// An org (organization) node might not be necessary for your LDAP directory access. Unique identifier must
		// exist.
		final String organizationUniqueIDAttributeRedHat = "dc";
		
		// This is the value for the domain component of the DN.
		final String organizationNameRedHat = "example";
		
		// Each DN has a parent organization node. Yours might differ.
		final String organizationTypeRedHat = "com";
		
		// The context will authenticate for this particular user.
		String userDN = userUniqueIDAttributeRedHat + "=" + Rdn.escapeValue(userName) + "," + "ou" + "=" + userNameIdentifierRedHat +
			"," + organizationUniqueIDAttributeRedHat + "=" + organizationNameRedHat + "," + organizationUniqueIDAttributeRedHat + "=" + organizationTypeRedHat;

		// This map allows us to override the LDAP context's environment variables. In this implementation, we use
		// these values to specify the user name / password to authenticate. The credentials are sent when the
		// context is initiated.
		Map<String, String> environmentOverride = new HashMap<String, String>();
		environmentOverride.put("java.naming.security.principal", userDN);
		environmentOverride.put("java.naming.security.credentials", password);
		
		LdapContext context = null;
		boolean authenticationSuccess = false;
		
		try
		{
			context = userLdapContext.openContext(environmentOverride);
			authenticationSuccess = true;
		}
		catch (Exception e)
		{
			authenticationSuccess = false;
		}
		finally
		{
			closeContext(context);
		}

		IAuthenticationResponse response = null;
		
		if (authenticationSuccess)
		{
			User persistedUser = userManager.getUser(new UserKey(null, userDN));
			BasicUser user = new BasicUser();
			user.setUserName(persistedUser.getUserName());
			user.setFirstName(persistedUser.getFirstName());
			user.setLastName(persistedUser.getLastName());
			user.setActive(persistedUser.isActive());
			user.setRoles(convertToEJB3Roles(persistedUser.getRoles()));
			response = new AuthenticationResponse(user);			
		}
		else
		{
			response = new AuthenticationResponse(null, "The user failed authentication.");
		}
		
		return response;
	}
	
	/**
	 * Converts the user's persisted roles into EJB3 roles, one per unique assigned permission.
	 *  
	 * @param persistedRoles The user's assigned roles obtained from calling user.getRoles().
	 * @return The user's EJB3 roles.
	 */
	protected Set<IRole> convertToEJB3Roles(Collection<Role> persistedRoles) {
		Set<IRole> roles = new HashSet<IRole>();

		if (persistedRoles != null) {

			// Get the assigned (unique) permissions to avoid duplicate roles.
			Set<Permission> assignedPermissions = new HashSet<Permission>();

			for (Role persistedRole : persistedRoles) {
				for (Permission persistedPermission : persistedRole.getPermissions()) {
					assignedPermissions.add(persistedPermission);
				}
			}

			for (Permission assignedPermission : assignedPermissions) {
				String moduleName = assignedPermission.getModule().getName();
				String permissionName = assignedPermission.getName();
				String roleName = roleGenerator.generateRole(moduleName, permissionName);
				roles.add(new BasicRole(roleName, moduleName, permissionName));
			}
		}

		return roles;
	}
	
	private void closeContext(Context context)
	{
		try {
			if (context != null)
			{
				context.close();
			}
		} catch (Exception e) {
			// Swallow this exception.
			logger.warn("Failure closing the LDAP context.", e);
		}
	}
}
