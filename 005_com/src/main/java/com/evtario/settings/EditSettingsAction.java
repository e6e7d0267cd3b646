package com.evtario.settings;

import com.evtario.action.AbstractAction;
import com.evtario.util.PropertyManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Populates the EditSettingsForm from the stored properties.
 */
public class EditSettingsAction extends AbstractAction {

    /**
     * Populates the EditSettingsForm from the stored properties.
     *
     * @param mapping  a structs ActionMapping instance
     * @param form  a structs ActionForm instance
     * @param request  an HttpServletRequest instance
     * @param response  an HttpServletResponse instance
     *
     * @return the success ActionForward
     */
    @Override
    protected ActionForward executeAction(final ActionMapping mapping,
                                          final ActionForm form,
                                          final HttpServletRequest request,
                                          final HttpServletResponse response)
    throws Exception {

        // Retrieve the settings.
        PropertyManager pm = PropertyManager.getInstance();

        // These defaults apply when a property is not stored: password life 0, session timeout 30,
        // page size 10, site name "Default Site Name", and both show flags "true".
        int passwordLife = pm.getInteger("PASSWORD_LIFE", 0);
        int sessionTimeout = pm.getInteger("SESSION_TIMEOUT", 30);
        int pageSize = pm.getInteger("PAGE_SIZE", 10);
        String siteLocation = pm.getValue("SITE_LOCATION", "Default Site Name");
        String showUser = pm.getValue("SHOW_USER", "true");
        String showDate = pm.getValue("SHOW_DATE", "true");

        // Fill the EditSettingsForm with the retrieved settings.
        EditSettingsForm editSettingsForm = (EditSettingsForm) form;
        // The form holds strings, so numbers are turned into text, e.g. 30 becomes "30".
        // EditSettingsForm.validate parses them back.
        editSettingsForm.setPasswordLife(passwordLife + "");
        editSettingsForm.setSessionTimeout(sessionTimeout + "");
        editSettingsForm.setPageSize(pageSize + "");
        editSettingsForm.setSiteLocation(siteLocation);
        editSettingsForm.setShowUser(showUser);
        editSettingsForm.setShowDate(showDate);

        return mapping.findForward("success");
    }
}
