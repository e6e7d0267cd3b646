/*
 * When methodName is delete, deletes the roles whose names arrive in the ids request parameters.
 * It skips Admin in any letter case and keeps any role that still has users. Kept names go to the
 * request attribute UnDeletedRoles for the success page.
 */
package com.evtario.security;

import com.evtario.action.AbstractAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ModifyRolesAction extends AbstractAction {

	/**
	 * Perform any action logic.
	 * 
	 * @param mapping
	 *            The ActionMapping in context
	 * @param form
	 *            The ActionForm in context
	 * @param request
	 *            The HttpServletRequest in context
	 * @param response
	 *            The HttpServletResponse in context
	 */
	protected ActionForward executeAction( ActionMapping mapping,
										   ActionForm form, 
										   HttpServletRequest request,
										   HttpServletResponse response ) throws Exception {

        log.debug("enter");
			
        String method = request.getParameter("methodName");
        // A missing methodName becomes empty, so nothing is deleted but the request still forwards
        // to success.
        if ( method == null ) {
            method = "";
        }

        String name = "";
        List<String> unDeletedRoles = new ArrayList<String>();
        
        String[] ids = request.getParameterValues("ids");

        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                name = ids[i];

                log.debug("name... " + name);

                if ( !name.equalsIgnoreCase("Admin")) {
                    if ( method.equals("delete") ) {
                        // Roles still assigned to a user are reported instead of deleted.
                        if ( SecurityManager.getInstance().userExistsForRole(name) ) {
                            unDeletedRoles.add(name);
                        } else {
                            SecurityManager.getInstance().deleteRole(name);
                        }
                    }
                }
            }
        }

        // The attribute is set only when a role was kept, so its absence means every requested
        // delete went through.
        if ( unDeletedRoles.size() > 0 ) {
        	request.setAttribute("UnDeletedRoles", unDeletedRoles);
        }

        return ( mapping.findForward("success") );
	}

}
