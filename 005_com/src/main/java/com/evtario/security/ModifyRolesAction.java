package com.evtario.security;

import com.evtario.action.AbstractAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action to delete roles.  Roles still assigned to users and the Admin role are kept.
 */
public class ModifyRolesAction extends AbstractAction {

    /**
     * Executes the appropriate action depending on which value is passed in as the methodName
     * request parameter
     *
     * @param mapping  
     * @param form
     * @param request contains the methodName and ids parameters required
     * @param response
     *
     * @return an ActionForward instance based on the mapping
     */
    @Override
    protected ActionForward executeAction(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
    throws Exception {

        log.debug("enter");
        
        String method = request.getParameter("methodName");
        
        // A null methodName becomes "" so the equals call below cannot throw. With "" nothing is
        // deleted.
        if (method == null) method = "";
        
        List<String> unDeletedRoles = new ArrayList<String>();
                
        String[] ids = request.getParameterValues("ids");
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                String roleName = ids[i];
            
                log.debug("name... " + roleName);
                
                // The Admin role is never deleted, whatever its case. Any methodName other than
                // "delete" makes the loop only log.
                if(!roleName.equalsIgnoreCase("Admin") && method.equals("delete")){
                    // A role still held by at least one user is kept and reported instead of
                    // deleted.
                    if(SecurityManager.getInstance().userExistsForRole(roleName)){
                        unDeletedRoles.add(roleName);
                    }else{
                        SecurityManager.getInstance().deleteRole(roleName);
                    }
                }
            }
        }
        
        //Have to deal with roles that were not deleted because user associated with the role
        if(unDeletedRoles.size() > 0){
            // The attribute is set only when some role was kept, so the page can test for its
            // presence.
            request.setAttribute("UnDeletedRoles",unDeletedRoles);
        }
        
                
        // This is always "success", even when some roles were not deleted.
        return mapping.findForward("success");    
    }
}
