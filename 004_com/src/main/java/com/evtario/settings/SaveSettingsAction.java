/*
 * Writes the six form values back to the PropertyManager under the same keys EditSettingsAction
 * reads. It then pushes page size into the static N2bbSettings field and the three display
 * settings into servlet context attributes, so code reading those shared places sees the new
 * values. Finally it queues a saved message and forwards to "success".
 */
package com.evtario.settings;

import com.evtario.action.AbstractAction;
import com.evtario.util.N2bbSettings;
import com.evtario.util.PropertyManager;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * interacts with the property file to do the set of values.
 *
 **/
public class SaveSettingsAction extends AbstractAction {

    @Override
    protected ActionForward executeAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        EditSettingsForm editSettingsForm = (EditSettingsForm)form;
        PropertyManager pm = PropertyManager.getInstance();
        // Values are stored exactly as the form's strings, unparsed.
        pm.setValue("PASSWORD_LIFE", editSettingsForm.getPasswordLife());
        pm.setValue("SESSION_TIMEOUT", editSettingsForm.getSessionTimeout());
        pm.setValue("PAGE_SIZE", editSettingsForm.getPageSize());
        pm.setValue("SITE_LOCATION", editSettingsForm.getSiteLocation());
        pm.setValue("SHOW_USER", editSettingsForm.getShowUser());
        pm.setValue("SHOW_DATE", editSettingsForm.getShowDate());
        // The parse assumes the form's validate accepted an integer from 1 to 100. A non-numeric
        // page size would throw NumberFormatException here, after the properties were already
        // written.
        N2bbSettings.PAGE_SIZE = Integer.parseInt(editSettingsForm.getPageSize());
        ServletContext servletContext = servlet.getServletContext();
        // Servlet context attributes are application-wide, so every session sees these values.
        servletContext.setAttribute("siteLocation", editSettingsForm.getSiteLocation());
        servletContext.setAttribute("showUser", editSettingsForm.getShowUser());
        servletContext.setAttribute("showDate", editSettingsForm.getShowDate());
        // The message key is stored for display on the page reached through the forward.
        saveGlobalMessage("message.settings.saved", request);
        return mapping.findForward("success");
    } // end of method

} // end of class
