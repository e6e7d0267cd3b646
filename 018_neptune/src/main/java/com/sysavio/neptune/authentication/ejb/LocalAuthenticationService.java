/*
 * Checks a user name and password against the User records in the NeptuneRealm persistence unit
 * and returns an authentication response. authenticateUser validates its input, loads the user
 * through getPersistedUser, and compares the password. On a match it copies the user's details
 * into a BasicUser, and convertToEJB3Roles turns the user's roles into one role per distinct
 * permission. Every failure returns a response with a null user and a message.
 */
package com.sysavio.neptune.authentication.ejb;

import com.sysavio.neptune.authentication.entity.AuthenticationResponse;
import com.sysavio.neptune.authentication.entity.BasicRole;
import com.sysavio.neptune.authentication.entity.BasicUser;
import com.sysavio.neptune.authentication.entity.IAuthenticationResponse;
import com.sysavio.neptune.authentication.entity.IRole;
import com.sysavio.neptune.authentication.service.internal.IInternalAuthenticationService;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.User;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Implementation of the IAuthenticationService that uses the Neptune database to authenticate the user.
 * 
 */
@Stateless
@RunAs("NeptuneAuthentication")
@Local(IInternalAuthenticationService.class)
public class LocalAuthenticationService implements IInternalAuthenticationService {
	
	/**
	 * Injected by the container; only getPersistedUser uses it, through the named query
	 * "User.FindByUserName".
	 */
	@PersistenceContext(unitName = "NeptuneRealm")
	protected EntityManager entityManager;
	
	@EJB
	protected IEJB3RoleGenerator roleGenerator;

	/**
	 * This implementation follows the following steps:
	 * 
	 * 1. Checks for pre-operation user errors (i.e. does not exist, etc.).
	 * 2. Compare the given password against the persisted user's password.
	 * 3. If they match, the user has been authenticated.
	 * 
	 * @see com.sysavio.neptune.authentication.service.IAuthenticationService#authenticateUser(java.lang.String, java.lang.String)
	 */
	public IAuthenticationResponse authenticateUser(String userName, String password) {
		// Exactly one branch below assigns this, so the method never returns null.
		IAuthenticationResponse response = null;
		
		// A user name of only spaces trims to length 0 and counts as blank. The user name is
		// checked first, so when both are blank only the user-name message is returned.
		if (userName != null && userName.trim().length() != 0) {
			// A password of only spaces is rejected here, but a non-blank password is compared
			// below without trimming.
			if (password == null || password.trim().length() == 0) {
				response = new AuthenticationResponse(null, "The password cannot be null / blank.");
			}
			else
			{
				// The lookup uses the user name as given, untrimmed.
				User persistedUser = getPersistedUser(userName);

				// An inactive user gets the same message as a missing one, so the caller cannot
				// tell the two cases apart.
				if (persistedUser == null || !persistedUser.isActive()) {
					response = new AuthenticationResponse(null, "The user name does not exist.");
				}
				else
				{					
					// Exact, case-sensitive String.equals; a null stored password never matches
					// because password is non-null here.
					if (!password.equals(persistedUser.getPassword()) )
					{
						response = new AuthenticationResponse(null, "The password is incorrect.");
					}
					else
					{
						// Authentication was successful. Continue with generating EJB3 roles...
						BasicUser user = new BasicUser();
						user.setUserName(persistedUser.getUserName());
						user.setFirstName(persistedUser.getFirstName());
						user.setLastName(persistedUser.getLastName());
						user.setActive(persistedUser.isActive());
						user.setRoles(convertToEJB3Roles(persistedUser.getRoles()));
						response = new AuthenticationResponse(user);						
					}
				}
			}
		}
		else
		{
			response = new AuthenticationResponse(null, "The user name cannot be null / blank.");
		}
		
		return response;
	}
	
	/**
	 * Returns null when no row matches. A NonUniqueResultException from getSingleResult is not
	 * caught and propagates.
	 */
	private User getPersistedUser(String userName) {
		User persistedUser = null;
		Query query = entityManager.createNamedQuery("User.FindByUserName");
		query.setParameter("userName", userName);
		
		try {			
			persistedUser = (User) query.getSingleResult();
		} catch (NoResultException nre) {
			// Doesn't exist.
		}
		
		return persistedUser;
	}
	
	/**
	 * Flattens the permissions of all roles into a HashSet before building roles. For example,
	 * role A with {p1, p2} and role B with {p2} yield {p1, p2} and two BasicRoles. A null
	 * collection gives an empty set.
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
				// Each permission must have a module; its name and the permission name feed the
				// role generator.
				String moduleName = assignedPermission.getModule().getName();
				String permissionName = assignedPermission.getName();
				String roleName = roleGenerator.generateRole(moduleName, permissionName);
				roles.add(new BasicRole(roleName, moduleName, permissionName));
			}
		}

		return roles;
	}
}
