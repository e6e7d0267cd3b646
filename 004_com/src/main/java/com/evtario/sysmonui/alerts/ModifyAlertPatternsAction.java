/*
 * Handles bulk actions from the alert-pattern list; the only one it acts on is deleting the
 * patterns whose names arrive as "ids". Every name is deleted on its own through AlertManager.
 * Each failure becomes a global error naming the pattern, with separate messages for a pattern in
 * use, one not found and an unspecified failure. The collected errors are saved, and the request
 * always returns to "success".
 */
package com.evtario.sysmonui.alerts;

import com.evtario.AlertsModule.InUse;
import com.evtario.AlertsModule.NotFound;
import com.evtario.AlertsModule.UnspecifiedException;
import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.N2bbException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class ModifyAlertPatternsAction extends AbstractAction {
    public ModifyAlertPatternsAction() {
    }

    public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        ActionErrors errors = new ActionErrors();
        String method = request.getParameter("method");
        // A missing method is treated as "" so the equals check below cannot throw.
        if (method == null) method = "";

        String[] ids = request.getParameterValues("ids");

        // Any other method value, or no selected ids, does nothing and simply forwards.
        if (ids != null && method.equals("delete")) {
            delete(ids, errors);
        }

        // Errors are saved only when there are some.
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }

        return mapping.findForward("success");
    }
    
    /**
     * Deletes the alert patterns with the given names, collecting any errors.
     */
    private void delete(String[] ids, ActionErrors errors) {
        // Each name is tried separately, so one failure does not stop the remaining names from
        // being deleted.
        for (int i = 0; i < ids.length; i++) {
            String name = ids[i];
            try {
                AlertManager.deleteAlertPattern(name);
            }
            catch (N2bbException e) {
                // The exception's error code is used directly as the message key.
                errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(e.getErrorCode()));
            }
            catch (InUse e) {
                errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("sysmonui.error.alertPattern.inUse", name));
            }
            catch (NotFound e) {
                errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("sysmonui.error.alertPattern.notFound", name));
            }
            catch (UnspecifiedException e) {
                errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("sysmonui.error.alertPattern.delete", name));
            }
        }
    }
}
