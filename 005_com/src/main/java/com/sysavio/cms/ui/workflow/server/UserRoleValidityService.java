package com.sysavio.cms.ui.workflow.server;

import com.ericsson.neptune.security.util.SSLUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sysavio.neptune.authorization.service.IModuleManager;
import com.sysavio.neptune.realm.persist.Module;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.rolemgmt.service.IRoleValidityService;
import com.sysavio.neptune.rolemgmt.service.RoleValidationException;
import com.sysavio.neptune.usermgmt.service.IUserManager;
import com.sysavio.neptune.usermgmt.service.IUserValidityService;
import com.sysavio.neptune.usermgmt.service.UserValidationException;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.workflow.api.API;
import com.sysavio.workflow.api.APIException;
import com.sysavio.workflow.api.Resources;
import com.sysavio.workflow.api.model.resource.Resource;
import com.sysavio.workflow.api.model.resource.ResourceListResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class UserRoleValidityService implements IUserValidityService, IRoleValidityService {
	private static final String USER_TASK_MODULE = "UserTasks";
	private static final String PERFORM_TASK_PERMISSION = "PerformTask";
	private static final String PERFORM_OTHERS_TASK_PERMISSION = "PerformOthersTasks";
	private static final String ASSIGN_TASK_PERMISSION = "AssignTask";
	private static final String ASSIGN_TASK_TO_OTHERS_PERMISSION = "AssignTaskToOthers";
	private static final String HUMAN_RESOURCE_SYSTEM_ID = "04";

	/*
	 * (non-Javadoc)
	 * @see
	 * com.sysavio.neptune.usermgmt.service.IUserValidityService#validate(
	 * com.sysavio.neptune.realm.persist.User)
	 */
	@Override
	public void validate(final User user) throws UserValidationException {
		// A user without a name is not checked. A user needs PerformTask only when a workflow
		// resource carries their name.
		if (user.getUserName() != null) {
			final Resource resource = this.getResourceByUser(user.getUserName());
			if ((resource != null) && !this.hasPerformTaskPermission(user, null)) {
				ModuleProxy module = new ModuleProxy(USER_TASK_MODULE);
				throw new UserValidationException("The selected role must contain '" + module.getModuleName()
						+ "' - '" + module.getPermissionName(PERFORM_TASK_PERMISSION) + "' permission.");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.sysavio.neptune.rolemgmt.service.IRoleValidityService#validate(com
	 * .sysavio.neptune.realm.persist.Role)
	 */
	@Override
	public void validate(final Role role) throws RoleValidationException {
		final ModuleProxy module = new ModuleProxy(USER_TASK_MODULE);
		// The role's own permissions are checked first, so the licensing call and the scan of all
		// human resources only happen when the role lacks PerformTask.
		if (!this.hasPermission(role, USER_TASK_MODULE, PERFORM_TASK_PERMISSION) && isWorkflowEnabled()) {
			final List<Resource> resources = getAllHumanResources();
			IUserManager userManager = getUserManager();
			for (final Resource resource : resources) {
				User user = userManager.getUser(resource.getName());
				if (user != null) {
					// Passing the role being validated makes the check use its pending permissions
					// instead of the copy held in the user's role set. A user fails only if no
					// other role of theirs grants PerformTask.
					if (user.getRoles().contains(role) && !hasPerformTaskPermission(user, role)) {
						throw new RoleValidationException("This role must contain '" + module.getModuleName() + "' - '"
								+ module.getPermissionName(PERFORM_TASK_PERMISSION) + "' permission.");
					}
				}
			}
		}
		// These dependency rules apply whether or not workflow is licensed and whether or not any
		// user holds the role.
		this.validateRolePermissions(role, module);
	}

	/**
	 * Returns false only when the licensing service reports IsRCSOnly as true. Any failure here,
	 * including a non-200 response, surfaces as the generic license message thrown in the catch
	 * block.
	 */
	private boolean isWorkflowEnabled() throws RoleValidationException {
		boolean workflowEnabled = true;
		StringBuffer sb = new StringBuffer();
		HttpsURLConnection con = null;
		try {
			URL url = new URL("https://app:8443/cms/services/licensing");
			con = (HttpsURLConnection) url.openConnection();
			con.setSSLSocketFactory(SSLUtil.getInstance().createSocketFactory());
			 con.setDoOutput(true);
			 con.setRequestMethod("GET");
			 con.setRequestProperty("Accept", "application/json");
			 con.setRequestProperty("Content-Type", "application/json");
			 int responseCode = con.getResponseCode();
			 if(responseCode!=200) throw new RoleValidationException("Could not get license information from Neptune, received responsecode "+responseCode);
			 BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			 String line = br.readLine();
			 while (line != null) {
				 sb.append(line);
				 line = br.readLine();
			 }
			 // An empty body leaves the default, so workflow counts as enabled.
			 if (sb.length() > 0) {
				 ObjectMapper mapper = new ObjectMapper();
				 TypeReference<HashMap<String,String>> type = new TypeReference<HashMap<String,String>>(){};
				 HashMap<String, String> licenses =
						 mapper.readValue(sb.toString(), type);
				 // Workflow is disabled when the license is RCS only
				 workflowEnabled = Boolean.parseBoolean(licenses.get("IsRCSOnly"));
				 return !workflowEnabled;
			 }
		} catch (Exception e) {
			throw new RoleValidationException("Could not check license for Workflow. Contact your administrator.");
		} finally {
			if (con != null) con.disconnect();
		}				 	
		return workflowEnabled;
	}
	
	/**
	 * Checks if given user has the perform task permission.
	 *
	 * @param user
	 *            the target user.
	 * @param updatedRole
	 *            the role being updated.
	 * @return true if given user has the perform task permission.
	 */
	private boolean hasPerformTaskPermission(final User user, final Role updatedRole) {
		// The user's stored roles are compared by equals. A match is swapped for the updated role
		// so its unsaved permissions are the ones tested. With a null updatedRole, every stored
		// role is tested as is.
		for (Role role : user.getRoles()) {
			if (role.equals(updatedRole)) {
				role = updatedRole;
			}
			if (this.hasPermission(role, USER_TASK_MODULE, PERFORM_TASK_PERMISSION)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if specified role contains the permission.
	 *
	 * @param role
	 *            the target role.
	 * @param moduleName
	 *            the module name.
	 * @param permissionName
	 *            the permission name.
	 * @return true if specified role contains the permission.
	 */
	private boolean hasPermission(final Role role, final String moduleName, final String permissionName) {
		for (final Permission permission : role.getPermissions()) {
			if (moduleName.equals(permission.getModule().getName()) && permissionName.equals(permission.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validates if the specified role has all necessary permissions assigned.
	 *
	 * @param role
	 *            the target role.
	 * @param module
	 *            the module.
	 * @throws RoleValidationException
	 *             if the specified role has missing permissions.
	 */
	private void validateRolePermissions(final Role role, final ModuleProxy module) throws RoleValidationException {
		// The rules run in order and the first failure throws. PerformOthersTasks and AssignTask
		// both require PerformTask, and AssignTaskToOthers requires AssignTask. For example, a
		// role with only AssignTaskToOthers fails on the third rule.
		if (this.hasPermission(role, USER_TASK_MODULE, PERFORM_OTHERS_TASK_PERMISSION)
				&& !this.hasPermission(role, USER_TASK_MODULE, PERFORM_TASK_PERMISSION)) {
			this.missingPermissionFailure(module.getModuleName(), module.getPermissionName(PERFORM_TASK_PERMISSION),
					module.getPermissionName(PERFORM_OTHERS_TASK_PERMISSION));
		}
		if (this.hasPermission(role, USER_TASK_MODULE, ASSIGN_TASK_PERMISSION)
				&& !this.hasPermission(role, USER_TASK_MODULE, PERFORM_TASK_PERMISSION)) {
			this.missingPermissionFailure(module.getModuleName(), module.getPermissionName(PERFORM_TASK_PERMISSION),
					module.getPermissionName(ASSIGN_TASK_PERMISSION));
		}
		if (this.hasPermission(role, USER_TASK_MODULE, ASSIGN_TASK_TO_OTHERS_PERMISSION)
				&& !this.hasPermission(role, USER_TASK_MODULE, ASSIGN_TASK_PERMISSION)) {
			this.missingPermissionFailure(module.getModuleName(), module.getPermissionName(ASSIGN_TASK_PERMISSION),
					module.getPermissionName(ASSIGN_TASK_TO_OTHERS_PERMISSION));
		}
	}

	/**
	 * Throws a permission missing exception.
	 *
	 * @param module
	 *            the module name to which this role belongs to.
	 * @param missingPermission
	 *            the missing permission.
	 * @param permission
	 *            the permission whose prerequisite is mising.
	 * @throws RoleValidationException
	 *             role validation exception.
	 */
	private void missingPermissionFailure(final String module, final String missingPermission, final String permission)
			throws RoleValidationException {
		final String message = "This role must have permission '" + missingPermission
				+ "' in order to have permission '" + permission + "' for module '" + module + "'";
		throw new RoleValidationException(message);
	}

	/**
	 * Queries for a Resource associated with the specified User name. Null is
	 * returned if none is found.
	 *
	 * @param userName
	 *            User Name.
	 * @return Resource.
	 */
	private Resource getResourceByUser(final String userName) {
		final Resources client = this.request();
		client.query().name(userName);
		ResourceListResponse response = null;
		try {
			response = client.execute();
		} catch (final APIException e) {
			// A 404 means the user has no resource, and the method returns null. Any other failure
			// aborts validation with an unchecked exception.
			if (e.getStatusCode() != 404) {
				throw new RuntimeException("Failed to get the Resource for user[ " + userName + "].", e);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Failed to get the Resource for user[ " + userName + "].", ex);
		}
		if ((response == null) || (response.getItems().isEmpty())) {
			return null;
		}
		// If several resources match the name, only the first is used.
		return response.getItems().get(0);
	}

	/**
	 * Queries for all Resources of type human.
	 *
	 * @return List of Resources.
	 */
	private List<Resource> getAllHumanResources() throws RoleValidationException {
		final Resources client = this.request();
		// Only resources with the human-resource system ID are returned, so only their names are
		// looked up as users.
		client.query().systemId(HUMAN_RESOURCE_SYSTEM_ID);
		ResourceListResponse response;
		try {
			response = client.execute();
		} catch (Exception ex) {
			// An unreachable workflow service blocks the role change instead of letting it pass
			// unchecked.
			throw new RoleValidationException("Workflow is not reachable. Failed to get the Resources for human", ex);
		}
		if (response.getItems().isEmpty()) {
			return new ArrayList<>();
		}
		return response.getItems();
	}

	/**
	 * Creates a new instance of the API.
	 *
	 * @return a new instance of the API.
	 */
	private Resources request() {
		// A new client is built on every call, so a query set for one lookup does not carry into
		// another.
		return new API.Builder().build().resources();
	}

	private IUserManager getUserManager() {
		return (IUserManager) InjectionUtil.injectInstance("cms/UserManager/local", IUserManager.class);
	}

	/**
	 * Provides a convenient way of getting the Module and Permission display
	 * names which should be used for error messages.
	 */
	private static final class ModuleProxy {
		final String moduleName;
		Module module = null;
		boolean moduleRead = false;

		public ModuleProxy(final String moduleName) {
			this.moduleName = moduleName;
		}

		/**
		 * Get the moudule name.
		 *
		 * @return Get the name of the module.
		 */
		String getModuleName() {
			final Module module = this.getModule();
			return (module != null) ? module.getDisplayName() : this.moduleName;
		}

		/**
		 * Get the permission name.
		 *
		 * @param permissionName
		 *            permission name.
		 * @return Get the permission name.
		 */
		String getPermissionName(final String permissionName) {
			if (permissionName == null) {
				return null;
			} else {
				final Module module = this.getModule();
				if (module != null) {
					for (final Permission permission : module.getPermissions()) {
						if (permissionName.equals(permission.getName())) {
							return permission.getDisplayName();
						}
					}
				}
				// Falls back to the internal permission name when the module is missing or has no
				// permission by that name.
				return permissionName;
			}
		}

		/**
		 * Get the module target for which we are getting the permission name.
		 *
		 * @return Get the module target for which we are getting the permission
		 *         name.
		 */
		private Module getModule() {
			if (!this.moduleRead) {
				final IModuleManager moduleManager = (IModuleManager) InjectionUtil
						.injectInstance("cms/ModuleManager/local", IModuleManager.class);
				this.module = moduleManager.getModule(this.moduleName);
				// The flag is set even when the lookup returns null, so a missing module is not
				// looked up again.
				this.moduleRead = true;
			}
			return this.module;
		}
	}
}
