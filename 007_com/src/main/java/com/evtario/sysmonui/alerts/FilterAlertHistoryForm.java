/*
 * Holds alert history filter criteria: start and end dates as yyyy-MM-dd text, plus identifier,
 * pattern and action-taken strings. The constructor fills both dates with the current date.
 * Validate checks only the dates: each non-blank one must parse strictly with nothing but spaces
 * after it, and the end must not fall before the start. Getters report null fields as empty
 * strings.
 */
package com.evtario.sysmonui.alerts;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class FilterAlertHistoryForm extends ActionForm {


	///////////////////////////////////////////////////////////
	// Class variables
	///////////////////////////////////////////////////////////
    private static Log n2bbLog = LogFactory.getLog(FilterAlertHistoryForm.class);

	///////////////////////////////////////////////////////////
	// Instance variables
	///////////////////////////////////////////////////////////
	public String startDate = null;
	public String endDate = null;
	public String identifier = null;
	public String pattern = null;
	public String actionTaken = null;

	///////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////
	public FilterAlertHistoryForm() {

		n2bbLog.debug("enter");

		// Default start and end dates to the current date
		Calendar cal = new GregorianCalendar();
		// Uses the JVM's default time zone, so the default dates are the server's current date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		startDate = sdf.format(cal.getTime());
		endDate = startDate;

		///////////////////////////////////
		// Close constructor
		///////////////////////////////////
	}

	///////////////////////////////////////////////////////////
	// Override reset
	////////////////////////////////////////////////////////////
		public void reset(ActionMapping mapping, HttpServletRequest request) {
			///////////////////////////////////
			// Close of reset method
			///////////////////////////////////
		}

	///////////////////////////////////////////////////////////
	// Override validate
	///////////////////////////////////////////////////////////
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		try {

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// Non-lenient parsing rejects out-of-range parts, such as month 13, instead of rolling
			// them into a later date.
			format.setLenient(false);
			// This form of parse returns null on failure instead of throwing. It also advances pos
			// past the text it used.
			ParsePosition pos = new ParsePosition(0);
			Date start = null;
			Date end = null;
			
			// Validate start date to make sure it's a date
			if(!getStartDate().trim().equals("")) {
				start = format.parse(getStartDate(), pos);
				// A valid date followed by extra text still parses. So the rest of the string
				// after pos must be blank; a valid date followed by "x" fails here.
				if(start == null || !getStartDate().substring(pos.getIndex()).trim().equals("")) {
					n2bbLog.debug("startDate parse failed at position... " + pos.getIndex());
					errors.add("startDate", new ActionMessage("error.invalid","Start Date"));
				}
			}

			// The same ParsePosition is reused. Its index must go back to 0, or the end date would
			// be read from where the start date stopped.
			pos.setIndex(0);

			// Validate end date to make sure it's a date
			if(!getEndDate().trim().equals("")) {
				end = format.parse(getEndDate(), pos);
				if(end == null || !getEndDate().substring(pos.getIndex()).trim().equals("")) {
					n2bbLog.debug("endDate parse failed at position... " + pos.getIndex());
					errors.add("endDate", new ActionMessage("error.invalid","End Date"));
				}
			}

			// Compared only when both dates parsed. Equal dates pass because before is strict, and
			// the message is filed under the startDate key.
			if(start != null && end != null && end.before(start)) {
				errors.add("startDate", new ActionMessage("error.date.order","End Date","Start Date"));
			}
			
		}
		catch(Exception e) {
			// Turns any unexpected exception into one global message, kept alongside any date
			// messages added before it.
			errors.add(
					ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage("error.other.validation"));
			n2bbLog.error(e.getMessage(), e);
		}

		///////////////////////////////////
		// Close of validate method
		///////////////////////////////////
		return errors;
	}


	///////////////////////////////////////////////////////////
	// Getters
	///////////////////////////////////////////////////////////
	public String getStartDate() {
		// A null date is reported as "", so validate treats it as blank and skips it.
		if(startDate == null)
			return "";
		else
			return startDate;
	}
	public String getEndDate() {
		if(endDate == null)
			return "";
		else
			return endDate;
	}
	public String getIdentifier() {
		if(identifier == null)
			return "";
		else
			return identifier;
	}
	public String getPattern() {
		if(pattern == null)
			return "";
		else
			return pattern;
	}
	public String getActionTaken() {
		if(actionTaken == null)
			return "";
		else
			return actionTaken;
	}

	///////////////////////////////////////////////////////////
	// Setters
	///////////////////////////////////////////////////////////
	public void setStartDate(String startDate) {
		// Setters store text as given. Validate trims only for the blank test, and parsing still
		// starts at index 0.
		this.startDate = startDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public void setActionTaken(String actionTaken) {
		this.actionTaken = actionTaken;
	}
}
