/*
 * Loads six settings from the PropertyManager singleton, each with a fallback default when the
 * property is absent. It copies them into the EditSettingsForm as strings and forwards to
 * "success", so the edit page opens showing the current values.
 */
package com.evtario.settings;

import com.evtario.action.AbstractAction;
import com.evtario.util.PropertyManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * interacts with the property file to do the get of values.
 *
 **/
public class EditSettingsAction extends AbstractAction {

    @Override
    protected ActionForward executeAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        PropertyManager pm = PropertyManager.getInstance();
        // The defaults are 0 for password life, 30 for session timeout and 10 for page size.
        int passwordLife = pm.getInteger("PASSWORD_LIFE", 0);
        int sessionTimeout = pm.getInteger("SESSION_TIMEOUT", 30);
        int pageSize = pm.getInteger("PAGE_SIZE", 10);
        String siteLocation = pm.getValue("SITE_LOCATION", "Default Site Name");
        String showUser = pm.getValue("SHOW_USER", "true");
        String showDate = pm.getValue("SHOW_DATE", "true");
        // The cast throws ClassCastException if the mapping supplies a different form type.
        EditSettingsForm editSettingsForm = (EditSettingsForm)form;
        // The form holds every value as a String, which its validate method parses later, so 30 is
        // stored as "30".
        editSettingsForm.setPasswordLife("" + passwordLife);
        editSettingsForm.setSessionTimeout("" + sessionTimeout);
        editSettingsForm.setPageSize("" + pageSize);
        editSettingsForm.setSiteLocation(siteLocation);
        editSettingsForm.setShowUser(showUser);
        editSettingsForm.setShowDate(showDate);
        return mapping.findForward("success");
    } // end of method

} // end of class
