/*
 * Holds the inputs of an alert definition as raw strings and checkbox booleans, and checks them in
 * validate, which returns ActionErrors grouped under the keys alertIdentifier, alertPattern,
 * threshold, frequency and alertActions. Every string getter maps null to an empty string, and
 * validate reads only through the getters, so it never sees a null field. Numbers stay as text
 * until validate parses them. Threshold and frequency are each a count plus an hours, minutes and
 * seconds span, and each part is range-checked on its own.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.util.N2bbEmail;
import com.sysavio.workflow.web.util.N2bbException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * This class represents the alert form.
 */
public final class AlertForm extends ActionForm
{
	/**
	 * Static logger used only by validate; the email check writes the submitted address at debug
	 * level.
	 */
	private static Log n2bbLog = LogFactory.getLog(AlertForm.class);
	
	/**
	 * Defaults to "add"; validate neither reads nor checks it, and the setter accepts any string.
	 */
	private String action = "add";
	private String alertIdentifier = null;
	private String alertPattern = null;
	private String thresholdCount = null;
	/**
	 * Hours, minutes and seconds of the threshold span, kept as submitted text; null until set,
	 * read back as "" by the getters.
	 */
	private String thresholdHr = null;
	private String thresholdMin = null;
	private String thresholdSec = null;
	private String frequencyCount = null;
	private String frequencyHr = null;
	private String frequencyMin = null;
	private String frequencySec = null;
	/**
	 * Checkbox flags; while false, the matching address text is not validated at all.
	 */
	private boolean chkEmail = false;
	private String txtEmail = null;
	private boolean chkSnmp = false;
	private String txtSnmp = null;

	public String getAction()
	{
		return action;
	}
	
	public void setAction(String action)
	{
		this.action = action;
	}
		
    	/**
    	 * Leaves every field untouched, so on a reused form instance a value only changes when the
    	 * request supplies one for it.
    	 */
    	public void reset(ActionMapping mapping,HttpServletRequest request)
	{
    	}

    	/**
    	 * Checks run in a fixed order and failures accumulate, so one submission can carry several
    	 * messages under the same property key. An unexpected exception stops the remaining
    	 * checks: errors already added are kept, error.other.validation is added as a global
    	 * error, and the exception is logged.
    	 */
    	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
	    	ActionErrors errors = new ActionErrors();

		try
		{
			// setAlertIdentifier is the only writer and trims, so an all-blank identifier counts
			// as empty here; a 33-character identifier gets idTooLong.
			if (getAlertIdentifier().equals(""))
			{
				errors.add("alertIdentifier",new ActionError("error.alert.idRequired"));
			}
			if (getAlertIdentifier().length() > 32)
			{
				errors.add("alertIdentifier",new ActionError("error.alert.idTooLong"));
			}
			// The pattern is never trimmed, so a pattern made only of spaces passes this check.
			if (getAlertPattern().equals(""))
			{
				errors.add("alertPattern",new ActionError("error.alert.patternRequired"));
			}
	
	
			// Compared untrimmed, so " " is not empty; it then fails parseInt and is reported as a
			// range error, like any count outside 1 to 999, such as 0 or 1000.
			if (getThresholdCount().equals(""))
			{
				errors.add("threshold",new ActionError("error.alert.thresholdCountReq"));
			}
			else
			{
				try
				{
					int count = Integer.parseInt(getThresholdCount());
					if (count < 1 || count > 999)
					{
						errors.add("threshold",new ActionError("error.alert.thresholdCountRange"));
					}
				}
				catch (Exception e)
				{
					errors.add("threshold",new ActionError("error.alert.thresholdCountRange"));
				}
			}
			// Sums the accepted hour, minute and second values without converting units, so the
			// sum only shows that at least one part is positive: hr 0, min 0, sec 30 gives 30 and
			// passes, while all zeros gives 0 and fails below.
			int totalThresholdTime = 0;
			// Blankness is tested on trimmed text but parseInt gets the untrimmed text, so " 5" is
			// not skipped and raises thresholdHrRange. Hours allow 0 to 999; minutes and seconds
			// allow 0 to 59.
			if (!getThresholdHr().trim().equals(""))
			{
				try
				{
					int count = Integer.parseInt(getThresholdHr());
					if (count < 0 || count > 999)
					{
						errors.add("threshold",new ActionError("error.alert.thresholdHrRange"));
					}
					else
					{
						totalThresholdTime += count;
					}
				}
				catch (Exception e)
				{
					errors.add("threshold",new ActionError("error.alert.thresholdHrRange"));
				}
			}
			if (!getThresholdMin().trim().equals(""))
			{
				try
				{
					int count = Integer.parseInt(getThresholdMin());
					if (count < 0 || count > 59)
					{
						errors.add("threshold",new ActionError("error.alert.thresholdMinRange"));
					}
					else
					{
						totalThresholdTime += count;
					}
				}
				catch (Exception e)
				{
					errors.add("threshold",new ActionError("error.alert.thresholdMinRange"));
				}
			}
			if (!getThresholdSec().trim().equals(""))
			{
				try
				{
					int count = Integer.parseInt(getThresholdSec());
					if (count < 0 || count > 59)
					{
						errors.add("threshold",new ActionError("error.alert.thresholdSecRange"));
					}
					else
					{
						totalThresholdTime += count;
					}
				}
				catch (Exception e)
				{
					errors.add("threshold",new ActionError("error.alert.thresholdSecRange"));
				}
			}
			// Raised when no part is positive, including when all three are blank. Rejected parts
			// are never added, so hr 1000 with the rest blank raises both thresholdHrRange and
			// this error.
			if (totalThresholdTime < 1 || 
				(getThresholdSec().trim().equals("") && getThresholdMin().trim().equals("") && getThresholdHr().trim().equals("")))
			{
				errors.add("threshold",new ActionError("error.alert.thresholdTotTime"));
			}
	
	
			// Frequency follows the same count and time rules as threshold.
			if (getFrequencyCount().equals(""))
			{
				errors.add("frequency",new ActionError("error.alert.frequencyCountReq"));
			}
			else
			{
				try
				{
					int count = Integer.parseInt(getFrequencyCount());
					if (count < 1 || count > 999)
					{
						errors.add("frequency",new ActionError("error.alert.frequencyCountRange"));
					}
				}
				catch (Exception e)
				{
					errors.add("frequency",new ActionError("error.alert.frequencyCountRange"));
				}
			}
			// Summed the same way as totalThresholdTime: hr 2, min 0, sec blank gives 2 and
			// passes.
			int totalFrequencyTime = 0;
			if (!getFrequencyHr().trim().equals(""))
			{
				try
				{
					int count = Integer.parseInt(getFrequencyHr());
					if (count < 0 || count > 999)
					{
						errors.add("frequency",new ActionError("error.alert.frequencyHrRange"));
					}
					else
					{
						totalFrequencyTime += count;
					}
				}
				catch (Exception e)
				{
					errors.add("frequency",new ActionError("error.alert.frequencyHrRange"));
				}
			}
			if (!getFrequencyMin().trim().equals(""))
			{
				try
				{
					int count = Integer.parseInt(getFrequencyMin());
					if (count < 0 || count > 59)
					{
						errors.add("frequency",new ActionError("error.alert.frequencyMinRange"));
					}
					else
					{
						totalFrequencyTime += count;
					}
				}
				catch (Exception e)
				{
					errors.add("frequency",new ActionError("error.alert.frequencyMinRange"));
				}
			}
			if (!getFrequencySec().trim().equals(""))
			{
				try
				{
					int count = Integer.parseInt(getFrequencySec());
					if (count < 0 || count > 59)
					{
						errors.add("frequency",new ActionError("error.alert.frequencySecRange"));
					}
					else
					{
						totalFrequencyTime += count;
					}
				}
				catch (Exception e)
				{
					errors.add("frequency",new ActionError("error.alert.frequencySecRange"));
				}
			}
			if (totalFrequencyTime < 1 || 
				(getFrequencySec().trim().equals("") && getFrequencyMin().trim().equals("") && getFrequencyHr().trim().equals("")))
			{
				errors.add("frequency",new ActionError("error.alert.frequencyTotTime"));
			}
	
	
			// An empty address with the box ticked gives emailChecked. Otherwise the address goes
			// to the N2bbEmail constructor only for its exceptions, and the object is discarded.
			// An N2bbException supplies its own error code as the message key; any other exception
			// is logged with its stack trace and mapped to error.email.validationFailed.
			if (getChkEmail() && getTxtEmail().equals(""))
			{
				errors.add("alertActions",new ActionError("error.alert.emailChecked"));
			}
			else if (getChkEmail())
			{
				n2bbLog.debug("email... '" + getTxtEmail() + "'");
				try
				{
					new N2bbEmail(getTxtEmail());
				}
				catch (N2bbException n2bbe)
				{
					n2bbLog.debug("email n2bb exception - message... " + n2bbe.getMessage());
					errors.add("alertActions",new ActionError(n2bbe.getErrorCode()));
				}
				catch (Exception e)
				{
					n2bbLog.error("email exception - message... " + e.getMessage(),e);
					errors.add("alertActions",new ActionError("error.email.validationFailed"));
				}
			}
			// For SNMP only presence is required when ticked; the text itself is not checked.
			if (getChkSnmp() && getTxtSnmp().equals(""))
			{
				errors.add("alertActions",new ActionError("error.alert.snmpChecked"));
			}
		}
		catch (Exception e)
		{
			errors.add(ActionErrors.GLOBAL_ERROR,new ActionError("error.other.validation"));
			n2bbLog.error(e.getMessage(),e);
		}
		return errors;
    	}

    	/**
    	 * Each string getter returns "" for an unset field, which lets validate call equals, trim
    	 * and length without null checks.
    	 */
    	public String getAlertIdentifier()
	{
		return ((alertIdentifier == null ? "" : alertIdentifier));
    	}
    	public String getAlertPattern()
	{
		return ((alertPattern == null ? "" : alertPattern));
    	}
    	public String getThresholdCount()
	{
		return ((thresholdCount == null ? "" : thresholdCount));
    	}
    	public String getThresholdHr()
	{
		return ((thresholdHr == null ? "" : thresholdHr));
    	}
    	public String getThresholdMin()
	{
		return ((thresholdMin == null ? "" : thresholdMin));
    	}
    	public String getThresholdSec()
	{
		return ((thresholdSec == null ? "" : thresholdSec));
    	}
    	public String getFrequencyCount()
	{
		return ((frequencyCount == null ? "" : frequencyCount));
    	}
    	public String getFrequencyHr()
	{
		return ((frequencyHr == null ? "" : frequencyHr));
    	}
    	public String getFrequencyMin()
	{
		return ((frequencyMin == null ? "" : frequencyMin));
    	}
    	public String getFrequencySec()
	{
		return ((frequencySec == null ? "" : frequencySec));
    	}
    	public boolean getChkEmail()
	{
		return (chkEmail);
    	}
    	public String getTxtEmail()
	{
		return ((txtEmail == null ? "" : txtEmail));
    	}
    	public boolean getChkSnmp()
	{
		return (chkSnmp);
    	}
    	public String getTxtSnmp()
	{
		return ((txtSnmp == null ? "" : txtSnmp));
    	}

	/**
	 * Trims before storing, unlike every other setter; a null argument throws
	 * NullPointerException, so callers must pass a string.
	 */
	public void setAlertIdentifier(String alertIdentifier)
	{
		this.alertIdentifier = alertIdentifier.trim();
	}
	public void setAlertPattern(String alertPattern)
	{
		this.alertPattern = alertPattern;
	}
	/**
	 * Stored exactly as given, padding included; validate decides how blank and padded values are
	 * treated.
	 */
	public void setThresholdCount(String thresholdCount)
	{
		this.thresholdCount = thresholdCount;
	}
	public void setThresholdHr(String thresholdHr)
	{
		this.thresholdHr = thresholdHr;
	}
	public void setThresholdMin(String thresholdMin)
	{
		this.thresholdMin = thresholdMin;
	}
	public void setThresholdSec(String thresholdSec)
	{
		this.thresholdSec = thresholdSec;
	}
	public void setFrequencyCount(String frequencyCount)
	{
		this.frequencyCount = frequencyCount;
	}
	public void setFrequencyHr(String frequencyHr)
	{
		this.frequencyHr = frequencyHr;
	}
	public void setFrequencyMin(String frequencyMin)
	{
		this.frequencyMin = frequencyMin;
	}
	public void setFrequencySec(String frequencySec)
	{
		this.frequencySec = frequencySec;
	}
	public void setChkEmail(boolean chkEmail)
	{
		this.chkEmail = chkEmail;
	}
	public void setTxtEmail(String txtEmail)
	{
		this.txtEmail = txtEmail;
	}
	public void setChkSnmp(boolean chkSnmp)
	{
		this.chkSnmp = chkSnmp;
	}
	public void setTxtSnmp(String txtSnmp)
	{
		this.txtSnmp = txtSnmp;
	}
}
