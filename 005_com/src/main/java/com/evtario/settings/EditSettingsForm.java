package com.evtario.settings;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Defines a structs ActionForm for editing the settings.
 */
public class EditSettingsForm extends ActionForm {
    /**
     * All fields are strings. Only the three numeric ones are checked in validate.
     */
    private String passwordLife;
    private String sessionTimeout;
    private String pageSize;
    private String siteLocation;
    private String showUser;
    private String showDate;

    /**
     * Validates the form data.
     *
     * @param mapping  a structs ActionMapping instance
     * @param request  an HttpServletRequest instance
     *
     * @return an ActionErrors instance
     */
    public ActionErrors validate(ActionMapping mapping,
                                 HttpServletRequest request) {

        // siteLocation, showUser and showDate are accepted as they are. Only the numeric fields
        // can add errors.
        ActionErrors errors = new ActionErrors();

        // Validate the passwordLife.
        int passwordLifeInt = -1;
        // A null or non-numeric value leaves the -1 sentinel, which fails the check below.
        // Surrounding spaces make parseInt throw, so " 5" is rejected too.
        try {
            if (passwordLife != null) {
                passwordLifeInt = Integer.parseInt(passwordLife);
            }
        } catch (NumberFormatException e) {
        }
        // Zero and any positive value pass. For example "0" is accepted, while "-5", "" and "abc"
        // are rejected.
        if (passwordLifeInt < 0) {
            // Errors are keyed by property name so each message can be shown beside its own field.
            errors.add("passwordLife", new ActionError("error.setting.passwordLife.invalid"));
        }

        // Validate the sessionTimeout.
        int sessionTimeoutInt = -1;
        try {
            if (sessionTimeout != null) {
                sessionTimeoutInt = Integer.parseInt(sessionTimeout);
            }
        } catch (NumberFormatException e) {
        }
        // This follows the same rule as passwordLife: zero is allowed, and negative or unparsable
        // values are rejected.
        if (sessionTimeoutInt < 0) {
            errors.add("sessionTimeout", new ActionError("error.setting.sessionTimeout.invalid"));
        }

        // Validate the pageSize.
        int pageSizeInt = -1;
        try {
            if (pageSize != null) {
                pageSizeInt = Integer.parseInt(pageSize);
            }
        } catch (NumberFormatException e) {
        }
        // The page size must be from 1 to 100 inclusive. "0", "101" and the -1 sentinel all fail.
        if (pageSizeInt < 1 || pageSizeInt > 100) {
            errors.add("pageSize", new ActionError("error.setting.pageSize.invalid"));
        }

        return errors;
    }

    /**
     * Returns the passwordLife value.
     *
     * @return the passwordLife value
     */
    public String getPasswordLife() {
        return passwordLife;
    }

    /**
     * Sets the passwordLife value.
     *
     * @param passwordLife  passwordLife
     */
    public void setPasswordLife(String passwordLife) {
        this.passwordLife = passwordLife;
    }

    /**
     * Returns the sessionTimeout value.
     *
     * @return the sessionTimeout value
     */
    public String getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Sets the sessionTimeout value.
     *
     * @param sessionTimeout  sessionTimeout
     */
    public void setSessionTimeout(String sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Returns the pageSize value.
     *
     * @return the pageSize value
     */
    public String getPageSize() {
        return pageSize;
    }

    /**
     * Sets the pageSize value.
     *
     * @param pageSize  pageSize
     */
    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Returns the siteLocation value.
     *
     * @return the siteLocation value
     */
    public String getSiteLocation() {
        return siteLocation;
    }

    /**
     * Sets the siteLocation value.
     *
     * @param siteLocation  siteLocation
     */
    public void setSiteLocation(String siteLocation) {
        this.siteLocation = siteLocation;
    }

    /**
     * Returns the showUser value.
     *
     * @return the showUser value
     */
    public String getShowUser() {
        return showUser;
    }

    /**
     * Sets the showUser value.
     *
     * @param showUser  showUser
     */
    public void setShowUser(String showUser) {
        this.showUser = showUser;
    }

    /**
     * Returns the showDate value.
     *
     * @return the showDate value
     */
    public String getShowDate() {
        return showDate;
    }

    /**
     * Sets the showDate value.
     *
     * @param showDate  showDate
     */
    public void setShowDate(String showDate) {
        this.showDate = showDate;
    }
}
