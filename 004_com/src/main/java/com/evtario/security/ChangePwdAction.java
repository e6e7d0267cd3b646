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

public final class ChangePwdAction extends N2bbAction {

    /**
     * Process the specified HTTP request, and create the corresponding HTTP response (or forward to
     * another web component that will create it). Return an <code>ActionForward</code> instance
     * describing where and how control should be forwarded, or <code>null</code> if the response has
     * already been completed.
     *
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public ActionForward perform(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws IOException, ServletException {
        String defaultAction = "update";
        String action = request.getParameter("action");

        if ((action == null) || action.equals("")) {
            action = defaultAction;
        }

        n2bbLog.debug("action... " + action);

        ActionErrors errors = new ActionErrors();
        ActionForward fwd = mapping.findForward("home"); // init to home in case of an Exception in fwd compute below

        try {
            ChangePwdForm uf = (ChangePwdForm) form;

            if (action.equals("save")) {
                if (setPassword(errors, request.getRemoteUser(), uf)) {
                    fwd = mapping.findForward("home");
                } else {
                    fwd = mapping.findForward("failure");
                }
            } else {
                fwd = mapping.findForward("changePwd");
            }
        } catch (Exception e) {
            errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);
        }

        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }

        return fwd;
    }

    /**
     * Set the password of the specified user.
     *
     * @param errors ActionErrors to propagate any access problem or error
     * @param user The name of the user whose password is changed
     */
    private boolean setPassword(ActionErrors errors, String user, ChangePwdForm form) {
        n2bbLog.debug("enter");

        try {
            SecurityManager.getInstance().setPassword(user, form.getPassword(), true);
        } catch (N2bbException e) {
            errors.add("org.apache.struts.action.GLOBAL_ERROR",
                       new ActionError("error.changePwdAction." + "change"));
            errors.add("org.apache.struts.action.GLOBAL_ERROR",
                       new ActionError(e.getErrorCode()));
            n2bbLog.error(e.getMessage(), e);

            return false;
        } catch (Exception e) {
            errors.add("org.apache.struts.action.GLOBAL_ERROR",
                       new ActionError("error.changePwdAction." + "change"));
            errors.add("org.apache.struts.action.GLOBAL_ERROR",
                       new ActionError("error.other"));
            n2bbLog.error(e.getMessage(), e);

            return false;
        }

        return true;
    }
}
