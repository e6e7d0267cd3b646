package com.evtario.security;

import com.evtario.action.N2bbAction;
import com.sysavio.workflow.web.util.N2bbException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Defines an action to display and modify a password.
 */
public final class ChangePwdAction extends N2bbAction {
    
    /**
     * Displays a password for modification or modifies a password
     *
     * @param mapping  a ActionMapping instance
     * @param form  a ActionForm instance
     * @param request  a HttpServletRequest instance
     * @param response  a HttpServletResponse instance
     *
     * @return an ActionForward instance
     */
    public ActionForward execute(final ActionMapping mapping,
                                 final ActionForm form,
                                 final HttpServletRequest request,
                                 final HttpServletResponse response)
    throws IOException, ServletException {

        // A missing or empty action falls back to "update", which only shows the change-password
        // page. Only an explicit "save" changes anything.
        String defaultAction = "update";
        String action = request.getParameter("action");
        
        if(action == null || action.equals("")){
            action = defaultAction;
        }
    
                                    
        n2bbLog.debug("action... " + action);
        
        ActionErrors  errors = new ActionErrors();
        // Kept only if an exception is thrown before any other mapping lookup. In that case the
        // catch below leaves fwd as the home forward.
        ActionForward fwd = mapping.findForward("home");
    
        try{
            ChangePwdForm uf = (ChangePwdForm) form;
        
            if (action.equals("save")) {
                // The form's own checks run first. The user comes from the container login, not
                // from the form, so the password change applies to whoever is signed in.
                errors.add(uf.validate(mapping, request));
                if(errors.isEmpty() && setPassword(errors, request.getRemoteUser(), uf)) {
                    fwd = mapping.findForward("home");      
                } else {
                    fwd = mapping.findForward("failure");
                }
            }
            else {
                fwd = mapping.findForward("changePwd");
            }
        }catch (Exception e) {
            // This catches failures outside setPassword, such as a form that is not a
            // ChangePwdForm. The generic message is still shown.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
        }
        
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }
        
        return fwd;
    }

    private boolean setPassword(ActionErrors errors, String user, ChangePwdForm form){
        n2bbLog.debug("enter");
        
        try{
            SecurityManager.getInstance().setPassword(user, form.getPassword(), true);
            return true;
        }catch (N2bbException e) {
            // The first message is a general heading and the second carries the specific code from
            // the exception.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.changePwdAction.change"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            
            n2bbLog.error(e.getMessage(), e);
            return false;
        }catch (Exception e) {
            // Any other failure has no error code, so "error.other" takes the place of a specific
            // message.
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.changePwdAction.change"));
            errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other"));
            
            n2bbLog.error(e.getMessage(), e);
            return false;
        }
    }
}
