package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.security.SecurityAssociation;

@Stateless
@PermitAll
public class AuthorizationService implements IAuthorizationService {

	@PersistenceContext(unitName = "NeptuneRealm")
	protected EntityManager entityManager;
	
	@EJB
	protected IEJB3RoleGenerator roleGenerator;
	
	@Resource
	protected SessionContext sessionContext;
	
	/**
	 * Access the caller principal's user name.
	 * 
	 * @return The caller principal's user name.
	 */
	public String getUserName()
	{
		return getCallerPrincipal().getName();
	}
	
	/**
	 * Checks to see if the caller principal has an associated role (which is authorized for this user) or not. 
	 * 
	 * This call is simply delegated to the SessionContext's isCallerInRole call.
	 * 
	 * @param role The role to check.
	 * @return True if the user exists and has the utilized role or false otherwise.
	 */
	public boolean isAuthorized(String role) {
		if (role == null) {
			return false;
		}
		
		return sessionContext.isCallerInRole(role);
	}
	
	/**
	 * Check to see if the caller principal has the determined permission or not.
	 * 
	 * @param moduleName The module name to check.
	 * @param permissionName The permission name to check.
	 * @return True if the user exists and has the requested permission or false otherwise.
	 */
	public boolean isAuthorized(String moduleName, String permissionName)
	{
		String role = roleGenerator.generateRole(moduleName, permissionName);
		return isAuthorized(role);
	}
	
	/**
	 * Check to see if the caller principal has the determined permission or not.
	 * 
	 * @param permission The permission to check.
	 * @return True if the user exists and has the requested permission or false otherwise.
	 */
	public boolean isAuthorized(IPermission permission)
	{
		String role = roleGenerator.generateRole(permission);
		return isAuthorized(role);
	}
	
	/**
	 * Get the set of the authorized roles.
	 * 
	 * @return The set of the authorized roles.
	 */
	public Set<String> getAuthorizedRoles()
	{
		Set<String> roles = new HashSet<String>();
		List<Module> persistedModules = getAllModules();
		
		for (Module persistedModule : persistedModules)
		{
			for (Permission persistedPermission : persistedModule.getPermissions())
			{
				String moduleName = persistedPermission.getModule().getName();
				String permissionName = persistedPermission.getName();
				String role = roleGenerator.generateRole(moduleName, permissionName);
				
				if (isAuthorized(role))
				{
					roles.add(role);
				}
			}
		}
		
		return roles;
	}
	
	/**
	 * Access the set of authorized permissions this user has or an empty set (if none).
	 * 
	 * @return The set of authorized permissions this user has or an empty set (if none).
	 */
	public Set<IPermission> getAuthorizedPermissions() {
		Set<IPermission> permissions = new HashSet<IPermission>();
		List<Module> persistedModules = getAllModules();

		for (Module persistedModule : persistedModules) {
			addAuthorizedPermissions(persistedModule.getPermissions(), permissions);
		}

		return permissions;
	}
	
	/**
	 * Access this user's authorized permissions for each module.
	 * 
	 * @return The authorized permissions for each module; returns an empty
	 * set if none exist.
	 */
	public Set<IModule> getAuthorizedPermissionsByModule()
	{
		Set<IModule> modules = new HashSet<IModule>();
		List<Module> persistedModules = getAllModules();

		for (Module persistedModule : persistedModules) {
			
			List<IPermission> authorizedPermissions = new ArrayList<IPermission>();
			addAuthorizedPermissions(persistedModule.getPermissions(), authorizedPermissions);
			
			// No point in adding a module with no permissions.
			if (authorizedPermissions.size() > 0)
			{
				IModule module = buildModule(persistedModule, authorizedPermissions);
				modules.add(module);
			}
		}

		return modules;
	}
	
	/**
	 * Access the caller principal's authorized permissions for the target module.
	 * 
	 * @param moduleName The module name.
	 * @return The permissions (or no permissions, null, in the event no permissions
	 * exist) for the target module.
	 */
	public IModule getAuthorizedPermissionsByModule(String moduleName) {
		IModule module = null;
		Module persistedModule = getModule(moduleName);

		if (persistedModule == null) {
			return null;
		}

		List<IPermission> authorizedPermissions = new ArrayList<IPermission>();
		addAuthorizedPermissions(persistedModule.getPermissions(), authorizedPermissions);

		// Only add a module if we have permissions assigned.
		if (authorizedPermissions.size() > 0) {
			module = buildModule(persistedModule, authorizedPermissions);
		}
		
		return module;
	}

	private void addAuthorizedPermissions(Collection<Permission> permissions, Collection<IPermission> authorizedPermissions) {
		for (Permission permission : permissions) {
			String moduleName = permission.getModule().getName();
			String permissionName = permission.getName();

			// Only add if an authorized permission.
			if (isAuthorized(moduleName, permissionName)) {
				IPermission authorizedPermission = buildPermission(permission);
				authorizedPermissions.add(authorizedPermission);
			}
		}
	}

	private IModule buildModule(Module persistedModule, List<IPermission> authorizedPermissions) {
		BasicModule module = new BasicModule();
		module.setName(persistedModule.getName());
		module.setDisplayName(persistedModule.getDisplayName());
		module.setPermissions(authorizedPermissions);
		return module;
	}

	private IPermission buildPermission(Permission persistedPermission) {
		BasicPermission permission = new BasicPermission();
		permission.setName(persistedPermission.getName());
		permission.setDisplayName(persistedPermission.getDisplayName());
		permission.setModuleName(persistedPermission.getModule().getName());

		return permission;
	}
	
	private List<Module> getAllModules()
	{
		Query query = entityManager.createNamedQuery("Module.FindAll");
		return query.getResultList();
	}
	
	private Module getModule(String moduleName)
	{
		Module result = null;
		
		if (moduleName == null)
		{
			return result;
		}
		
		Query query = entityManager.createNamedQuery("Module.FindByName");
		query.setParameter("name", moduleName);
		
		try
		{
			result = (Module) query.getSingleResult();
		}
		catch (NoResultException nre)
		{
			// Does not exist. 
			result = null;
		}
		
		return result;
	}
	
	private Principal getCallerPrincipal()
	{
		return SecurityAssociation.getCallerPrincipal();
	}
}
