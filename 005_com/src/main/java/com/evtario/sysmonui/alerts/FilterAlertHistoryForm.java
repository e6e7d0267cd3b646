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
 * Struts form for the alert history filter. Both dates are "yyyy-MM-dd" strings that are only
 * checked here, not converted.
 */
public final class FilterAlertHistoryForm extends ActionForm {

    private static Log n2bbLog = LogFactory.getLog(FilterAlertHistoryForm.class);

    public String startDate = null;
    public String endDate = null;
    public String identifier = null;
    public String pattern = null;
    public String actionTaken = null;

	// default constructor - initialize filter fields
	public  FilterAlertHistoryForm() {

		n2bbLog.debug("enter");

		// Both dates default to today in the server's default time zone, so a new form filters to
		// the current day.
		Calendar cal = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		startDate = sdf.format(cal.getTime());
		endDate = startDate;

	}	//	end constructor

	////////////////////////////////////////////////////////////////////////////
	//																			//
	//	Public Methods															//
	//																			//
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Leaves all properties unchanged.
	 *
	 * @param mapping The mapping used to select this instance
	 * @param request The servlet request we are processing
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {}

	/**
	 * Validate the user entered form data.
	 *
	 * @param mapping The mapping used to select this instance
	 * @param request The servlet request we are processing
	 *
	 * @return ActionErrors
	 */
	public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		try {


			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			sdf.setLenient(false);

			Date startDate = null;
			Date endDate = null;

			// With a ParsePosition, parse returns null on failure instead of throwing, and the
			// null checks below rely on that.
			ParsePosition pos = new ParsePosition(0);

			// A blank start date is not an error; it is simply not parsed.
			if(!getStartDate().trim().equals("")) {

				// try to generate the date, which validates if format is good
				startDate = sdf.parse(getStartDate(), pos);
				if((startDate == null) || (getStartDate().substring(pos.getIndex()).trim().length() > 0)) {

					n2bbLog.debug("startDate parse failed at position... " + pos.getIndex());
					errors.add("startDate", new ActionError("error.invalid", "Start Date"));

				}

			}

			// parse moved the shared position past the start date. Without this reset the end date
			// would be read from that offset and fail.
			pos.setIndex(0);

			if(!getEndDate().trim().equals("")) {

				// try to generate the date, which validates if format is good
				endDate = sdf.parse(getEndDate(), pos);
				if((endDate == null) || (getEndDate().substring(pos.getIndex()).trim().length() > 0)) {

					n2bbLog.debug("endDate parse failed at position... " + pos.getIndex());
					errors.add("endDate", new ActionError("error.invalid", "End Date"));

				}

			}

			// The order check runs only when both dates parsed. The same day on both sides passes,
			// and the error goes on the start date field.
			if((startDate != null) && (endDate != null)) {

				if(endDate.before(startDate)) {
					errors.add("startDate", new ActionError("error.date.order", "End Date", "Start Date"));
				}

			}

		} catch(Exception e) {

			errors.add(ActionErrors.GLOBAL_ERROR, new ActionError("error.other.validation"));
			n2bbLog.error(e.getMessage(), e);

		}

		return errors;

	}	//	end validate()

	/*
	 * Property accessor  methods
	 */


	public String getStartDate() {
		// Null reads as "" so validate can call trim() without a null check.
		return ((startDate == null) ? "" : startDate);
	}   //	end getStartDate()

	public String getEndDate() {
		return ((endDate == null) ? "" : endDate);
	}   //	end getEndDate()

	public String getIdentifier() {
		return ((identifier == null) ? "" : identifier);
	}   //	end getIdentifier()

	public String getPattern() {
		return ((pattern == null) ? "" : pattern);
	}   //	end getPattern()

	public String getActionTaken() {
		return ((actionTaken == null) ? "" : actionTaken);
	}   //	end getActionTaken()


	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}   //	end setStartDate()

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}   //	end setEndDate()

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}   //	end setIdentifier()

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}   //	end setPattern()

	public void setActionTaken(String actionTaken) {
		this.actionTaken = actionTaken;
	}   //	end setActionTaken()

}	//	end class FilterAlertHistoryForm
