package com.evtario.user;

import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.N2bbException;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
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

/**
 * Deletes the selected users or toggles their status.
 *
 */
public class ModifyUsersAction extends AbstractAction {

    /**
     * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it).
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @return The ActionForward instance that controls the next step(s) in the sequence after this Action is executed, if it is successful  
     *
     *  NOTE:  Nothing is done to delete or roll back anything that has been completed successfully, in the case that there were any failures.
     *
     * @exception Exception if an input/output error or servlet exception occurs
     */
    protected ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Users the operation skipped because of their resource are collected here. Users that
        // failed are reported through errors instead.
        List<String> unChangedUsers = new ArrayList<String>();
        ActionErrors errors = new ActionErrors();

        log.debug("enter");

        // get the requested operation
        String method = request.getParameter("methodName");
        if (method == null) {
            method = "";
        }

        // get the user names, if there are any, and then apply the operation to them
        String[] ids = request.getParameterValues("ids");
        // With no ids, or with a methodName other than "delete" or "changeState", nothing changes
        // and the action still forwards to "success".
        if (ids != null) {
            if (method.equals("delete")) {
                delete(ids, errors, unChangedUsers);
                log.debug("Undeleted users size-->" + unChangedUsers.size());
                if (unChangedUsers.size() > 0) {
                    // The attribute is set only when the list is non-empty. The page must treat a
                    // missing attribute as "none skipped".
                    request.setAttribute("UnDeletedUsers", unChangedUsers);
                }    
            } else if(method.equals("changeState")) {
                changeState(ids, errors, unChangedUsers);
                log.debug("Unchanged users size-->" + unChangedUsers.size());
                if (unChangedUsers.size() > 0) {
                    request.setAttribute("UnChangedUsers", unChangedUsers);
                }                
            }
        }
    
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }
        
        return mapping.findForward("success");
    }
    
    /**
     * Each id is handled on its own. An N2bbException for one user adds an error and the loop
     * continues. Other exceptions propagate and leave the remaining ids unprocessed.
     */
    private void delete(String[] ids, ActionErrors errors, List<String> unDeletedUsers) {
        for (int i=0; i<ids.length; i++) {
            String userName = ids[i];
            log.debug("name... " + userName);

            // don't allow deletion of admin
            if (!userName.equalsIgnoreCase("admin")) {
                try {
                	ResourceManagement resourceManagement = ServiceRegistry.getDefault().lookup(ResourceManagement.class);

                    // users that are tied to a resource are not deleted
                    if (resourceManagement.getResourceByUser(userName) == null){
                        // Runs only when no resource is bound to the user.
                        UserManager.getInstance().deleteUser(userName);
                    }else {
                    	//Since user cannot be deleted, add this user to unDeletedUsers list.
                        unDeletedUsers.add(userName);
                    }
                } catch(N2bbException e) {
                    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.listUsersAction.delete", userName));
                }
            }
        }    
    }

    private void changeState(String[] ids, ActionErrors errors, List<String> unChangedUsers) {
        for (int i=0; i<ids.length; i++) {
            String userName = ids[i];
            log.debug("name... " + userName);

            if (!userName.equalsIgnoreCase("admin")) {
                try {
                	ResourceManagement resourceManagement = ServiceRegistry.getDefault().lookup(ResourceManagement.class);

                    Resource resource = resourceManagement.getResourceByUser(userName);

                    // only users without a resource, or whose resource is offline and not operating, can be toggled
                    if (resource == null || (resource.getAdministrationState() == ResourceState.OFFLINE 
                            && (resource.getOperationalState() == ResourceState.INVALID 
                            || resource.getOperationalState() == ResourceState.INACTIVE
                            || resource.getOperationalState() == ResourceState.OFFLINE)
                    )) {
                        UserManager.getInstance().toggleUserStatus(userName);
                    } else {
                        unChangedUsers.add(userName);
                    }
                } catch(N2bbException e) {
                    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.listUsersAction.changeStatus", userName));
                    // A second message carries the exception's own error code, so two errors are
                    // reported for each failed user.
                    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
                }
            }
        }        
    }
}
