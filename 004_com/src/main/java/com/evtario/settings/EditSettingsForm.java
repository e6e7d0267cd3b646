/*
 * Holds the settings page's values as raw strings, and validates only the three numeric ones
 * before a save. Site location, show-user and show-date pass through unchecked.
 */
package com.evtario.settings;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class EditSettingsForm extends ActionForm {

    /**
     * Every field starts null until a setter or the edit action fills it. A null numeric field
     * fails validation.
     */
    private String passwordLife = null;
    private String sessionTimeout = null;
    private String pageSize = null;
    private String siteLocation = null;
    private String showUser = null;
    private String showDate = null;

    /**
     * Each numeric field is parsed into a local that starts at -1. A null or unparseable string
     * leaves it at -1, so it fails the range check, and one error per bad field is added under
     * that field's name.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request){
        ActionErrors errors = new ActionErrors();
        // A value of "abc" stays -1 and is rejected, while "0" parses to 0 and is accepted.
        int passwordLifeInt = -1;
        try {
            if (passwordLife != null) {
                passwordLifeInt = Integer.parseInt(passwordLife);
            }
        } catch (NumberFormatException nfe) {}
        if (passwordLifeInt < 0) {
            errors.add("passwordLife", new ActionError("error.setting.passwordLife.invalid"));
        }
        // Session timeout uses the same rule as password life: any integer of 0 or more passes.
        int sessionTimeoutInt = -1;
        try {
            if (sessionTimeout != null) {
                sessionTimeoutInt = Integer.parseInt(sessionTimeout);
            }
        } catch (NumberFormatException nfe) {}
        if (sessionTimeoutInt < 0) {
            errors.add("sessionTimeout", new ActionError("error.setting.sessionTimeout.invalid"));
        }
        int pageSizeInt = -1;
        try {
            if (pageSize != null) {
                pageSizeInt = Integer.parseInt(pageSize);
            }
        } catch (NumberFormatException nfe) {}
        // Page size must fall between 1 and 100 inclusive, so "0" and "101" both add an error and
        // "100" passes.
        if (pageSizeInt < 1 || pageSizeInt > 100) {
            errors.add("pageSize", new ActionError("error.setting.pageSize.invalid"));
        }
        return errors;
    } // end of method

    public String getPasswordLife() {
        return passwordLife;
    }
    public void setPasswordLife(String passwordLife) {
        this.passwordLife = passwordLife;
    }
    public String getSessionTimeout() {
        return sessionTimeout;
    }
    public void setSessionTimeout(String sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
    public String getPageSize() {
        return pageSize;
    }
    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getSiteLocation()
    {
        return siteLocation;
    }

    public void setSiteLocation(String siteLocation)
    {
        this.siteLocation = siteLocation;
    }

    public String getShowUser()
    {
        return showUser;
    }

    public void setShowUser(String showUser)
    {
        this.showUser = showUser;
    }

    public String getShowDate()
    {
        return showDate;
    }

    public void setShowDate(String showDate)
    {
        this.showDate = showDate;
    }

} // end of class
