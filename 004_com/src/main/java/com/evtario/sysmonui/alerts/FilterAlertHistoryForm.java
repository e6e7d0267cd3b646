package com.evtario.sysmonui.alerts;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Holds the alert history filter fields as raw text. Both dates default to today's date.
 */
public final class FilterAlertHistoryForm  extends ActionForm {
    private static Log n2bbLog = LogFactory.getLog(FilterAlertHistoryForm.class);

    public String startDate=null;

    public String endDate=null;

    public String identifier=null;

    public String pattern=null;

    public String actionTaken=null;

    public FilterAlertHistoryForm() {
        n2bbLog.debug("enter");
        // Today's date, using the server's default time zone and calendar.
        Calendar cal = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        startDate = sdf.format(cal.getTime());
        endDate = startDate;
    }

    /**
     * Nothing is cleared here, so the fields keep whatever the constructor or the last population
     * set.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {

    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            //Validate start date
            Date startDateObj = null;
            // A blank date is skipped: it gives no error and sets no bound.
            if (!getStartDate().trim().equals("")) {
                // With lenient parsing off, an impossible date makes parse return null instead of
                // a shifted date.
                startDateObj = format.parse(getStartDate(), pos);
                if (startDateObj == null || getStartDate().substring(pos.getIndex()).trim().length() > 0) {
                    n2bbLog.debug("startDate parse failed at position... " +
                                  pos.getIndex());
                    errors.add("startDate",
                               new ActionError("error.invalid", "Start Date"));
                }
            }
            // Reset so the end date is parsed from its first character, not from where the start
            // date stopped.
            pos.setIndex(0);
            //Validate end date
            Date endDateObj = null;
            if (!getEndDate().trim().equals("")) {
                endDateObj = format.parse(getEndDate(), pos);
                if (endDateObj == null || getEndDate().substring(pos.getIndex()).trim().length() > 0) {
                    n2bbLog.debug("endDate parse failed at position... " +
                                  pos.getIndex());
                    errors.add("endDate",
                               new ActionError("error.invalid", "End Date"));
                }
            }
            // The order check runs only when both dates parsed. Equal dates pass, because before
            // is strict.
            if (startDateObj != null && endDateObj != null) {
                if (endDateObj.before(startDateObj)) {
                    // The order error is filed under startDate, not endDate.
                    errors.add("startDate",
                               new ActionError("error.date.order", "End Date",
                                               "Start Date"));
                }
            }
        }
        catch (Exception e) {
            // Any unexpected failure becomes a single global validation error instead of escaping
            // the request.
            errors.add(ActionErrors.GLOBAL_ERROR,
                       new ActionError("error.other.validation"));
            n2bbLog.error(e.getMessage(), e);
        }
        return errors;
    }

    /**
     * Getter for property startDate.
     * @return Value of property startDate.
     */
    public String getStartDate() {
        // These getters return "" for null, so callers can call trim or equals without a null
        // check.
        return (startDate==null?"":startDate);
    }

    /**
     * Getter for property endDate.
     * @return Value of property endDate.
     */
    public String getEndDate() {
        return (endDate==null?"":endDate);
    }

    /**
     * Getter for property identifier.
     * @return Value of property identifier.
     */
    public String getIdentifier() {
        return (identifier == null ? "" : identifier);
    }

    /**
     * Getter for property pattern.
     * @return Value of property pattern.
     */
    public String getPattern() {
        return (pattern == null ? "" : pattern);
    }

    /**
     * Getter for property actionTaken.
     * @return Value of property actionTaken.
     */
    public String getActionTaken() {
        return (actionTaken == null ? "" : actionTaken);
    }

    /**
     * Setter for property startDate.
     * @param startDate New value of property startDate.
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Setter for property endDate.
     * @param endDate New value of property endDate.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Setter for property identifier.
     * @param identifier New value of property identifier.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Setter for property pattern.
     * @param pattern New value of property pattern.
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Setter for property actionTaken.
     * @param actionTaken New value of property actionTaken.
     */
    public void setActionTaken(String actionTaken) {
        this.actionTaken = actionTaken;
    }
}
