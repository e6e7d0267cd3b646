/*
 * Handles the single-user screen for four action types: add and edit prepare the page, while save
 * and update persist a submitted UserForm. execute picks the action, calls one private helper and
 * maps its boolean result to the success or failure forward; each helper adds its own messages to
 * the shared ActionErrors, which execute saves on the request at the end. add and edit both cache
 * the role names in a session Hashtable named userHash, and edit also loads the user into a
 * request form. save and update convert the form into a UserBean and hand it to UserManager.
 */
package com.evtario.user;

import com.evtario.action.N2bbAction;
import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.auth.ACLEntry;
import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.auth.Role;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class UserAction extends N2bbAction {

	private UserManager getUserManager() {
		return UserManager.getInstance();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// With neither a parameter nor an attribute, or with an empty value, the page falls back
		// to add.
		String defaultAction = "add";

		HttpSession session = request.getSession();

		String action = request.getParameter("actionType");
		
		if (request.getAttribute("actionType") != null) {
			// An actionType attribute set by a forwarding action takes precedence over the parameter.
			action = (String) request.getAttribute("actionType");
		}
		
		if (action == null || action.equals("")) {
			action = defaultAction;
		}

		n2bbLog.debug("action... " + action);

		ActionErrors errors = new ActionErrors();

		// An actionType outside add, save, edit and update keeps this home forward; home also
		// stays in place when an exception is thrown before a branch sets its forward.
		ActionForward fwd = mapping.findForward("home");
		try {
			// get the form.
			UserForm uf = (UserForm) form;

			if (action.equals("add")) {
				// add reports success even when role names could not be read, so success can be
				// reached with errors saved on the request.
				if (addUser(errors, session)) {
					fwd = mapping.findForward("success");
				} else {
					fwd = mapping.findForward("failure");
				}
			} else if (action.equals("save")) {
				// The form's own checks run first; only a form that passes them is saved.
				errors.add(uf.validate(mapping, request));
				if (errors.isEmpty() && saveUser(errors, uf)) {
					request.setAttribute("save", "save");
					fwd = mapping.findForward("success");
					n2bbLog.debug("The path--->" + fwd);
				} else {
					fwd = mapping.findForward("failure");
				}
			} else if (action.equals("edit")) {
				if (editUser(errors, session, request)) {
					/*Tabbed form*/
					request.setAttribute("TabbedModify","TabbedModify");
					fwd = mapping.findForward("success");
				} else {
					fwd = mapping.findForward("failure");
				}
			} else if (action.equals("update")) {
				// update runs the same form checks as save; an update without changePassword skips
				// the password checks in UserForm.
				errors.add(uf.validate(mapping, request));
				if (errors.isEmpty() && updateUser(errors, uf)) {
					request.setAttribute("update", "update");
					fwd = mapping.findForward("success");
				} else {
					fwd = mapping.findForward("failure");
				}
			}
		} catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.other"));
			n2bbLog.error("exception - message... " + e.getMessage(), e);
		}

		if (!errors.isEmpty())
			saveErrors(request, errors);

		return fwd;
	}

	/**
	 * Prepares the add page: reads or creates the session userHash, stores the current role names
	 * under n2RoleVector and writes the table back to the session.
	 */
	private boolean addUser(ActionErrors errors, HttpSession session) {
		n2bbLog.debug("enter");
		try {
			Hashtable userHash = (Hashtable) session.getAttribute("userHash");
			if (userHash == null)
				userHash = new Hashtable();

			//	put role names into hash.
			Vector n2RoleVector = new Vector();
			// A failure to read role names is recorded but not fatal: the empty Vector created
			// above is stored instead, and the method still returns true.
			try {
				n2RoleVector = com.evtario.security.SecurityManager.getInstance().getRoleNames();
			} catch (N2bbException e) {
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.n2Roles"));
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(e.getErrorCode()));
				n2bbLog.error("failed to get role names exception - message... " + e.getMessage(), e);
			}

			userHash.put("n2RoleVector", n2RoleVector);

			session.setAttribute("userHash", userHash);

			return true;

		} catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.add"));
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.other"));
			n2bbLog.error("exception - message... " + e.getMessage(), e);
			return false;
		}

	}

	/**
	 * The inner catch reports a service failure with its own error code; the outer one covers any
	 * other exception, such as one from the conversion, with error.other.
	 */
	private boolean saveUser(ActionErrors errors, UserForm form) {

		n2bbLog.debug("enter");

		try {
			try {
				UserBean bean = convertFormToBean(form);

				getUserManager().saveUser(bean);

				return true;
			} catch (N2bbException e) {
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.save"));
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(e.getErrorCode()));
				n2bbLog.error("failed to save - message... " + e.getMessage(), e);
				return false;
			}
		} catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.save"));
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.other"));
			n2bbLog.error("exception - message... " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Does the same role-name caching as addUser, then loads the user named by the userName
	 * request parameter and exposes it as the userForm request attribute.
	 */
	private boolean editUser(ActionErrors errors, HttpSession session, HttpServletRequest request) {

		n2bbLog.debug("enter");

		try {
			Hashtable userHash = (Hashtable) session.getAttribute("userHash");
			if (userHash == null)
				userHash = new Hashtable();

			//	put role names into hash.
			Vector n2RoleVector = new Vector();
			try {
				n2RoleVector = com.evtario.security.SecurityManager.getInstance().getRoleNames();
			} catch (N2bbException e) {
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.n2Roles"));
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(e.getErrorCode()));
				n2bbLog.error("failed to get role names exception - message... " + e.getMessage(), e);
			}

			userHash.put("n2RoleVector", n2RoleVector);

			session.setAttribute("userHash", userHash);

			try {
				String userName = request.getParameter("userName");

				UserBean bean = getUserManager().getUser(userName);

				UserForm form = convertBeanToForm(bean);

				// Marking the form as edit makes its isEdit true, so getSubmitAction returns
				// update and getSaveRole returns Modify Roles for the next submit.
				form.setActionType("edit");

				request.setAttribute("userForm", form);

				return true;
			} catch (N2bbException e) {
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.edit"));
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(e.getErrorCode()));
				n2bbLog.error("failed to get user exception - message... " + e.getMessage(), e);
				return false;
			}
		} catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.edit"));
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.other"));
			n2bbLog.error("exception - message... " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Checks the role rule only for users that already have a resource, then calls
	 * UserManager.updateUser with the changePassword flag; a refused role change surfaces as an
	 * N2bbException carrying error.userAction.userRoleChangeNotAllowed and is reported like any
	 * other service failure.
	 */
	private boolean updateUser(ActionErrors errors, UserForm form) {

		n2bbLog.debug("enter");

		try {
			UserBean bean = convertFormToBean(form);
			
			// If the user is assigned to a Resource, the new Role must have the
			// "Perform Task" Permission; otherwise the update is refused.
			
			ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
			
						
			try {
				IAuthorizationManager authorizationManager = AuthorizationManager.getInstance();
				
				boolean isResourceExists = false;
				if (resourceManager.getResourceByUser(form.getUserName()) != null) isResourceExists = true;
				
				if (isResourceExists) {
					// get the ID of the Permission "Perform Task"
					Role role = authorizationManager.getRole(form.getRoleName());
					Set<ACLEntry> setACLEntries = role.getACL();
					// The id stays 0 when no ACL entry of the chosen role has a permission named
					// Perform Task, ignoring case, and 0 is taken to mean the role lacks it.
					long performTaskId = 0;
					for (ACLEntry entry : setACLEntries) {
						if (entry.getPermission().getName().equalsIgnoreCase("Perform Task")) {
							performTaskId = entry.getPermission().getId();
							break;
						}
					}
					
					if (performTaskId == 0) throw new N2bbException("error.userAction.userRoleChangeNotAllowed");
					
				}				
				
				// Users without a resource skip the role check and are updated directly.
				getUserManager().updateUser(bean, form.getChangePassword());
				
				return true;
			} catch (N2bbException e) {
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.update"));
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(e.getErrorCode()));
				n2bbLog.error("failed to update - message... " + e.getMessage(), e);
				return false;
			}
		} catch (Exception e) {
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.userAction.update"));
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.other"));
			n2bbLog.error("exception - message... " + e.getMessage(), e);
			return false;
		}

	}

	/**
	 * Copies each field the form exposes; the form getters return empty strings instead of null,
	 * and the three phone parts are joined, so 555, 123 and 4567 become 5551234567.
	 */
	private UserBean convertFormToBean(UserForm form) {

		UserBean bean = new UserBean();

		bean.setUserName(form.getUserName());
		bean.setPassword(form.getPassword());
		bean.setFirstName(form.getFirstName());
		bean.setLastName(form.getLastName());
		bean.setRoleName(form.getRoleName());
		bean.setStatus(form.getStatus());
		bean.setEmail(form.getEmail());
		bean.setPhone(form.getPhoneArea() + form.getPhoneFirst() + form.getPhoneLast());
		bean.setExtn(form.getExtn());
		bean.setEmployeeId(form.getEmployeeId());
		bean.setDepartment(form.getDepartment());
		bean.setLocation(form.getLocation());

		return bean;
	}

	private UserForm convertBeanToForm(UserBean bean) {

		UserForm form = new UserForm();

		form.setUserName(bean.getUserName());
		form.setFirstName(bean.getFirstName());
		form.setLastName(bean.getLastName());
		form.setRoleName(bean.getRoleName());
		form.setStatus(bean.getStatus());
		form.setEmail(bean.getEmail());

		// The stored phone is split back by position: 5551234567 gives 555, 123 and 4567; a
		// 7-character phone fills only the area and first parts, and characters past the tenth are
		// dropped.
		String phone = bean.getPhone();
		if (phone.length() >= 3)
			form.setPhoneArea(phone.substring(0, 3));
		if (phone.length() >= 6)
			form.setPhoneFirst(phone.substring(3, 6));
		if (phone.length() >= 10)
			form.setPhoneLast(phone.substring(6, 10));

		form.setExtn(bean.getExtn());

		form.setEmployeeId(bean.getEmployeeId());
		form.setDepartment(bean.getDepartment());
		form.setLocation(bean.getLocation());

		return form;
	}

}
