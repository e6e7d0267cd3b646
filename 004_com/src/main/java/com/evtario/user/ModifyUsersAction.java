/*
 * Applies a bulk action, chosen by the methodName request parameter, to the user names sent in the
 * ids parameter: either deletion or a status toggle. Each helper walks the names, skips any that
 * equals admin ignoring case, and adds the names it refuses to a list shared with executeAction,
 * which puts that list on the request. Failures from the user or resource services become global
 * Struts errors, and the request always forwards to success.
 */
package com.evtario.user;

import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ModifyUsersAction extends AbstractAction {

	protected ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		List<String> unChangedUsers = new ArrayList<String>();
		
		ActionErrors errors = new ActionErrors();

		log.debug("enter");
		
		// An absent methodName becomes empty, so it matches neither branch and nothing is changed.
		String method = request.getParameter("methodName");
		if (method == null)
			method = "";

		String ids[] = request.getParameterValues("ids");
		if (ids != null) {
			if (method.equals("delete")) {
				delete(ids, errors,unChangedUsers);

				log.debug("Undeleted users size-->"+unChangedUsers.size());
				// The refused list is set only when non-empty, so the attribute is absent when
				// every name was handled.
				if(unChangedUsers.size()>0){
					request.setAttribute("UnDeletedUsers", unChangedUsers);
				}
				
			} else if (method.equals("changeState")) {
				changeState(ids, errors,unChangedUsers);

				log.debug("Unchanged users size-->"+unChangedUsers.size());
				if(unChangedUsers.size()>0){
					request.setAttribute("UnChangedUsers", unChangedUsers);
				}
			}
		}

		if (!errors.isEmpty())
			saveErrors(request, errors);

		return mapping.findForward("success");
	}

	private void delete(String ids[], ActionErrors errors,List<String> unDeletedUsers) {

		for (int i = 0; i < ids.length; i++) {
			String userName = ids[i];
			log.debug("name... " + userName);
			if (!userName.equalsIgnoreCase("admin")) {
				try {
					ResourceManagement resourceManagement = ResourceManager.getInstance();
					// A user still assigned to a resource is not deleted; the name goes to the
					// refused list instead of raising an error.
					if (resourceManagement.getResourceByUser(userName) == null) {
						UserManager.getInstance().deleteUser(userName);
					} else {
						unDeletedUsers.add(userName);
					}
				} catch (N2bbException e) {
					errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.listUsersAction.delete", userName));
				}
			}
		}
	}

	private void changeState(String ids[], ActionErrors errors,List<String> unChangedUsers) {

		for (int i = 0; i < ids.length; i++) {
			String userName = ids[i];
			log.debug("name... " + userName);
			if (!userName.equalsIgnoreCase("admin")) {
				try {
					ResourceManagement resourceManagement = ResourceManager.getInstance();
					Resource resource = resourceManagement.getResourceByUser(userName);
					// The status is toggled only when the user has no resource, or the resource is
					// administratively OFFLINE and operationally INVALID, INACTIVE or OFFLINE; any
					// other state combination puts the user on the refused list.
					if (resource == null || (resource.getAdministrationState() == ResourceState.OFFLINE && (resource.getOperationalState() == ResourceState.INVALID || (resource.getOperationalState() == ResourceState.INACTIVE || resource.getOperationalState() == ResourceState.OFFLINE)))) {
						UserManager.getInstance().toggleUserStatus(userName);
					} else {
						unChangedUsers.add(userName);
					}
				} catch (N2bbException e) {
					// Two errors are added: a message naming the user, then the service's own
					// error code.
					errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.listUsersAction.changeStatus", userName));
					errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(e.getErrorCode()));
				}
			}
		}
	}
}
