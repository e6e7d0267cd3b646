/*
 * Shows and saves the edit screen for a single alert pattern. The form is in add mode when the
 * mapping's parameter is "add" or the request has no "name". When the request carries a "pattern"
 * parameter, the posted form is validated and, if it is valid, saved as new or updated through
 * AlertManager. Otherwise, in edit mode, the stored pattern is loaded into the form. Both paths go
 * to "success".
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.AbstractAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class EditAlertPatternAction extends AbstractAction {
    public EditAlertPatternAction() {
    }

    public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String name = request.getParameter("name");
        // An empty or missing name forces add mode even under an edit mapping, so there is never a
        // lookup without a name.
        boolean add = mapping.getParameter().equals("add") || name == null || name.equals("");
        EditAlertPatternForm editForm = (EditAlertPatternForm)form;
        editForm.setAdd(add);

        // The pattern screen sends its pattern back here: a new one is saved, an existing one updated.
        if (request.getParameter("pattern") != null) {
            // Validation is called here rather than relied on from Struts, so invalid input still
            // reaches the same forward, with the errors saved on the request.
            ActionErrors errors = editForm.validate(mapping, request);
            if (errors.isEmpty()) {
                AlertPatternBean bean = new AlertPatternBean(editForm.getName(), editForm.getPattern());
                if (add)
                    AlertManager.saveAlertPattern(bean);
                else
                    AlertManager.updateAlertPattern(bean);
            }
            else
                saveErrors(request, errors);
            // Valid and invalid submissions return the same forward; the difference is whether
            // errors are saved.
            return mapping.findForward("success");
        }

        if (!add) {
            // Edit mode only: copies the stored name and pattern into the form so the screen opens
            // pre-filled.
            AlertPatternBean item = AlertManager.getAlertPattern(name);
            editForm.setName(item.getName());
            editForm.setPattern(item.getPattern());

            // A marker attribute whose name and value are the same string; pages only need it to
            // be present.
            request.setAttribute("TabbedAlertPatternModify", "TabbedAlertPatternModify");
        }

        return mapping.findForward("success");
    }
}
