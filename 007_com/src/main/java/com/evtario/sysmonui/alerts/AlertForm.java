/*
 * Holds the alert editor's fields as strings and checks them in validate before AlertAction
 * converts them. Every text getter turns a null field into an empty string, so validate can call
 * equals and trim on any field without null checks. Validate adds messages keyed by field for each
 * problem it finds. The rules cover a required identifier of at most 32 characters, a required
 * pattern, counts from 1 to 999, ranged hour, minute and second parts, a non-zero time, and a
 * target when email or SNMP is ticked. AlertAction parses these same strings on its own, falling
 * back to 1 or 0, so the ranges are enforced only here.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.util.N2bbEmail;
import com.sysavio.workflow.web.util.N2bbException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public final class AlertForm extends ActionForm {

    ///////////////////////////////////////////////////////////
    // Class variables
    ///////////////////////////////////////////////////////////
	private static Log n2bbLog = LogFactory.getLog(AlertForm.class);

    ///////////////////////////////////////////////////////////
    // Instance variables
    ///////////////////////////////////////////////////////////
	private String action = "" ;
    /**
     * Text fields start as null until Struts or convertBeanToForm sets them; the getters report
     * null as "".
     */
    private String alertIdentifier = null;
    private String alertPattern = null;
    private String thresholdCount = null;
    private String thresholdHr = null;
    private String thresholdMin = null;
    private String thresholdSec = null;
    /**
     * Frequency is typed as a count plus separate hour, minute and second parts. AlertAction
     * combines the parts into one seconds total.
     */
    private String frequencyCount = null;
    private String frequencyHr = null;
    private String frequencyMin = null;
    private String frequencySec = null;
    /**
     * Each checkbox decides whether its text field is validated and copied into the bean. An
     * unticked box ignores the text entirely.
     */
    private boolean chkEmail = false;
    private String txtEmail = null;
    private boolean chkSnmp = false;
    private String txtSnmp = null;

    ///////////////////////////////////////////////////////////
    // Method action
    ///////////////////////////////////////////////////////////
	public String getAction() {
		// Empty by default. AlertAction's edit path sets it to "edit" before the form is shown.
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}

    ////////////////////////////////////////////////////////////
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

    	// Collects messages keyed by field. The surrounding try turns any unexpected exception
    	// into one global message instead of failing the request.
    	ActionErrors errors = new ActionErrors();

    	// Each check below runs on its own, so one submission can report several messages, even
    	// under the same key.
    	try {

			// Alert Identifier
	    	if(getAlertIdentifier().equals(""))
	    		errors.add("alertIdentifier", new ActionMessage("error.alert.idRequired"));
	
	    	// Overall Alert Identifier length
	    	if(getAlertIdentifier().length() > 32)
	    		errors.add("alertIdentifier", new ActionMessage("error.alert.idTooLong"));
	
	    	// Alert Pattern
	    	if(getAlertPattern().equals(""))
	    		errors.add("alertPattern", new ActionMessage("error.alert.patternRequired"));
	
	    	// Threshold
	    	// Threshold Count
	    	if(getThresholdCount().equals(""))
	    		errors.add("threshold", new ActionMessage("error.alert.thresholdCountReq"));
	    	else {
	    		// Parsed only to check the range. A non-integer such as "abc" lands in the catch
	    		// and gets the same range message as an out-of-range number.
	    		int count = 1;
		    	try {
		    		count = Integer.parseInt(getThresholdCount());
	    			if(count < 1 || count > 999)
			    		errors.add("threshold", new ActionMessage("error.alert.thresholdCountRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("threshold", new ActionMessage("error.alert.thresholdCountRange"));
		    	}
	    	}

	    	// Threshold Time
	    	// Hours
	    	int totalThresholdTime = 0;
	    	// A blank part is skipped, not flagged. totalThresholdTime adds the raw hour, minute
	    	// and second counts, not seconds, because it only has to tell a zero total from a
	    	// non-zero one.
	    	if(!getThresholdHr().trim().equals("") ) {
	    		int count = 0;
		    	try {
		    		// parseInt gets the untrimmed text. So " 5" passes the blank test above, then
		    		// throws here and reports the range message.
		    		count = Integer.parseInt(getThresholdHr());
		    		// Hours may be 0 to 999. A value outside that range is reported and not added
		    		// to the total.
		    		if(count >= 0 && count <= 999)
		    			totalThresholdTime += count;
			    	else
			    		errors.add("threshold", new ActionMessage("error.alert.thresholdHrRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("threshold", new ActionMessage("error.alert.thresholdHrRange"));
		    	}
	    	}

	    	// Minutes
	    	if(!getThresholdMin().trim().equals("") ) {
	    		int count = 0;
		    	try {
		    		count = Integer.parseInt(getThresholdMin());
		    		// Minutes, like seconds below, must be 0 to 59.
		    		if(count >= 0 && count <= 59)
		    			totalThresholdTime += count;
			    	else
			    		errors.add("threshold", new ActionMessage("error.alert.thresholdMinRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("threshold", new ActionMessage("error.alert.thresholdMinRange"));
		    	}
	    	}

	    	// Seconds
	    	if(!getThresholdSec().trim().equals("") ) {
	    		int count = 0;
		    	try {
		    		count = Integer.parseInt(getThresholdSec());
		    		if(count >= 0 && count <= 59)
		    			totalThresholdTime += count;
			    	else
			    		errors.add("threshold", new ActionMessage("error.alert.thresholdSecRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("threshold", new ActionMessage("error.alert.thresholdSecRange"));
		    	}
	    	}

	    	// Rejects a time that adds up to zero or has all three parts blank. Hours "0", minutes
	    	// "0" and seconds "0" give 0 and fail; hours "", minutes "" and seconds "5" give 5 and
	    	// pass. A part that failed to parse adds nothing, so "abc" in every part yields both
	    	// range and total messages.
	    	if(totalThresholdTime < 1 || (getThresholdSec().trim().equals("") && getThresholdMin().trim().equals("") && getThresholdHr().trim().equals("")) 	) {
	    		errors.add(
		    			"threshold",
		    			new ActionMessage("error.alert.thresholdTotTime"));
	    	}

	    	// Frequency
	    	// Frequency Count
	    	if(getFrequencyCount().equals(""))
	    		errors.add("frequency", new ActionMessage("error.alert.frequencyCountReq"));
	    	else {
	    		// The frequency checks mirror the threshold checks, with the same ranges, under
	    		// the "frequency" key.
	    		int count = 1;
		    	try {
		    		count = Integer.parseInt(getFrequencyCount());
	    			if(count < 1 || count > 999)
			    		errors.add("frequency", new ActionMessage("error.alert.frequencyCountRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("frequency", new ActionMessage("error.alert.frequencyCountRange"));
		    	}
	    	}

	    	// Frequency Time
	    	// Hours
	    	int totalFrequencyTime = 0;
	    	if(!getFrequencyHr().trim().equals("") ) {
	    		int count = 0;
		    	try {
		    		count = Integer.parseInt(getFrequencyHr());
		    		if(count >= 0 && count <= 999)
		    			totalFrequencyTime += count;
			    	else
			    		errors.add("frequency", new ActionMessage("error.alert.frequencyHrRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("frequency", new ActionMessage("error.alert.frequencyHrRange"));
		    	}
	    	}

	    	// Minutes
	    	if(!getFrequencyMin().trim().equals("") ) {
	    		int count = 0;
		    	try {
		    		count = Integer.parseInt(getFrequencyMin());
		    		if(count >= 0 && count <= 59)
		    			totalFrequencyTime += count;
			    	else
			    		errors.add("frequency", new ActionMessage("error.alert.frequencyMinRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("frequency", new ActionMessage("error.alert.frequencyMinRange"));
		    	}
	    	}

	    	// Seconds
	    	if(!getFrequencySec().trim().equals("") ) {
	    		int count = 0;
		    	try {
		    		count = Integer.parseInt(getFrequencySec());
		    		// Frequency seconds must be 0 to 59.
		    		if(count >= 0 && count <= 59)
		    			totalFrequencyTime += count;
			    	else
			    		errors.add("frequency", new ActionMessage("error.alert.frequencySecRange"));
		    	}
		    	catch(Exception e) {
		    		errors.add("frequency", new ActionMessage("error.alert.frequencySecRange"));
		    	}
	    	}

	    	// Applies the same zero-total rule to frequency. For example, hours "1", minutes ""
	    	// and seconds "" give a total of 1 and pass.
	    	if(totalFrequencyTime < 1 || (getFrequencySec().trim().equals("") && getFrequencyMin().trim().equals("") && getFrequencyHr().trim().equals("")) 	) {
	    		errors.add(
		    			"frequency",
		    			new ActionMessage("error.alert.frequencyTotTime"));
	    	}

	    	// Actions
	    	// Email validation
	    	if(this.getChkEmail() && this.getTxtEmail().equals(""))
	    		errors.add("alertActions", new ActionMessage("error.alert.emailChecked"));
	    	else if(this.getChkEmail()) {
	    		// Reached only when the box is ticked and the text is not empty.
	    		n2bbLog.debug("email... '" + getTxtEmail() + "'");
	    		try {
	    			// The N2bbEmail object is built only to check the text and is then dropped. An
	    			// N2bbException's error code becomes the message key. Any other exception is
	    			// logged at error level and reported with a generic email message.
	    			new N2bbEmail(this.getTxtEmail());
	    		}
				catch(N2bbException e) {
					n2bbLog.debug("email n2bb exception - message... " + e.getMessage());
		    		errors.add("alertActions", new ActionMessage(e.getErrorCode()));
				}
				catch(Exception e) {
					n2bbLog.error("email exception - message... " + e.getMessage(), e);
		    		errors.add("alertActions", new ActionMessage("error.email.validationFailed"));
				}
	    	}

	    	// SNMP validation
	    	if(this.getChkSnmp() && this.getTxtSnmp().equals(""))
	    		errors.add("alertActions", new ActionMessage("error.alert.snmpChecked"));
    	}
    	catch(Exception e) {
    		// Reached for any exception thrown by the checks above. Messages added before it stay
    		// in the collection next to this global one.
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
    // Method getAlertIdentifier
    ///////////////////////////////////////////////////////////
    public String getAlertIdentifier() {
		// Like every text getter in this class, returns "" for a null field. This lets validate
		// and AlertAction's parseInt fallbacks treat unset fields as blank.
		if(alertIdentifier == null)
			return "";
		else
			return alertIdentifier;
	}
    ///////////////////////////////////////////////////////////
    // Method getAlertPattern
    ///////////////////////////////////////////////////////////
	public String getAlertPattern() {
		if(alertPattern == null)
			return "";
		else
			return alertPattern;
	}
    ///////////////////////////////////////////////////////////
    // Method getThresholdCount
    ///////////////////////////////////////////////////////////
	public String getThresholdCount() {
		if(thresholdCount == null)
			return "";
		else
			return thresholdCount;
	}
    ///////////////////////////////////////////////////////////
    // Method getThresholdHr
    ///////////////////////////////////////////////////////////
    public String getThresholdHr() {
		if(thresholdHr == null)
			return "";
		else
			return thresholdHr;
	}
    ///////////////////////////////////////////////////////////
    // Method getThresholdMin
    ///////////////////////////////////////////////////////////
	public String getThresholdMin() {
		if(thresholdMin == null)
			return "";
		else
			return thresholdMin;
	}
    ///////////////////////////////////////////////////////////
    // Method getThresholdSec
    ///////////////////////////////////////////////////////////
	public String getThresholdSec() {
		if(thresholdSec == null)
			return "";
		else
			return thresholdSec;
	}
    ///////////////////////////////////////////////////////////
    // Method getFrequencyCount
    ///////////////////////////////////////////////////////////
	public String getFrequencyCount() {
		if(frequencyCount == null)
			return "";
		else
			return frequencyCount;
	}
    ///////////////////////////////////////////////////////////
    // Method getFrequencyHr
    ///////////////////////////////////////////////////////////
    public String getFrequencyHr() {
		if(frequencyHr == null)
			return "";
		else
			return frequencyHr;
	}
    ///////////////////////////////////////////////////////////
    // Method getFrequencyMin
    ///////////////////////////////////////////////////////////
	public String getFrequencyMin() {
		if(frequencyMin == null)
			return "";
		else
			return frequencyMin;
	}
    ///////////////////////////////////////////////////////////
    // Method getFrequencySec
    ///////////////////////////////////////////////////////////
	public String getFrequencySec() {
		if(frequencySec == null)
			return "";
		else
			return frequencySec;
	}
    ///////////////////////////////////////////////////////////
    // Method getChkEmail
    ///////////////////////////////////////////////////////////
	public boolean getChkEmail() {
		// The checkbox flags are primitives, so they have no null case and default to false.
		return chkEmail;
	}
    ///////////////////////////////////////////////////////////
    // Method getTxtEmail
    ///////////////////////////////////////////////////////////
    public String getTxtEmail() {
		if(txtEmail == null)
			return "";
		else
			return txtEmail;
	}
    ///////////////////////////////////////////////////////////
    // Method getChkSnmp
    ///////////////////////////////////////////////////////////
	public boolean getChkSnmp() {
		return chkSnmp;
	}
    ///////////////////////////////////////////////////////////
    // Method getTxtSnmp
    ///////////////////////////////////////////////////////////
	public String getTxtSnmp() {
		if(txtSnmp == null)
			return "";
		else
			return txtSnmp;
	}

    ///////////////////////////////////////////////////////////
    // Method setAlertIdentifier
    ///////////////////////////////////////////////////////////
    public void setAlertIdentifier(String alertIdentifier) {
        // Trims the identifier as it is stored, so the required and 32-character checks see the
        // text without surrounding spaces.
        this.alertIdentifier = alertIdentifier.trim();
    }
    ///////////////////////////////////////////////////////////
    // Method setAlertPattern
    ///////////////////////////////////////////////////////////
	public void setAlertPattern(String alertPattern) {
		// Stored exactly as given; the other setters below also store their argument unchanged.
		this.alertPattern = alertPattern;
	}
    ///////////////////////////////////////////////////////////
    // Method setThresholdCount
    ///////////////////////////////////////////////////////////
	public void setThresholdCount(String thresholdCount) {
		this.thresholdCount = thresholdCount;
	}
    ///////////////////////////////////////////////////////////
    // Method setThresholdHr
    ///////////////////////////////////////////////////////////
    public void setThresholdHr(String thresholdHr) {
		this.thresholdHr = thresholdHr;
	}
    ///////////////////////////////////////////////////////////
    // Method setThresholdMin
    ///////////////////////////////////////////////////////////
	public void setThresholdMin(String thresholdMin) {
		this.thresholdMin = thresholdMin;
	}
    ///////////////////////////////////////////////////////////
    // Method setThresholdSec
    ///////////////////////////////////////////////////////////
	public void setThresholdSec(String thresholdSec) {
		this.thresholdSec = thresholdSec;
	}
    ///////////////////////////////////////////////////////////
    // Method setFrequencyCount
    ///////////////////////////////////////////////////////////
	public void setFrequencyCount(String frequencyCount) {
		this.frequencyCount = frequencyCount;
	}
    ///////////////////////////////////////////////////////////
    // Method setFrequencyHr
    ///////////////////////////////////////////////////////////
    public void setFrequencyHr(String frequencyHr) {
		this.frequencyHr = frequencyHr;
	}
    ///////////////////////////////////////////////////////////
    // Method setFrequencyMin
    ///////////////////////////////////////////////////////////
	public void setFrequencyMin(String frequencyMin) {
		this.frequencyMin = frequencyMin;
	}
    ///////////////////////////////////////////////////////////
    // Method setFrequencySec
    ///////////////////////////////////////////////////////////
	public void setFrequencySec(String frequencySec) {
		this.frequencySec = frequencySec;
	}
    ///////////////////////////////////////////////////////////
    // Method setChkEmail
    ///////////////////////////////////////////////////////////
	public void setChkEmail(boolean chkEmail) {
		// Also set to true by AlertAction's convertBeanToForm when the stored alert has an email
		// target.
		this.chkEmail = chkEmail;
	}
    ///////////////////////////////////////////////////////////
    // Method setTxtEmail
    ///////////////////////////////////////////////////////////
	public void setTxtEmail(String txtEmail) {
		this.txtEmail = txtEmail;
	}
    ///////////////////////////////////////////////////////////
    // Method setChkSnmp
    ///////////////////////////////////////////////////////////
	public void setChkSnmp(boolean chkSnmp) {
		this.chkSnmp = chkSnmp;
	}
    ///////////////////////////////////////////////////////////
    // Method setTxtSnmp
    ///////////////////////////////////////////////////////////
	public void setTxtSnmp(String txtSnmp) {
		this.txtSnmp = txtSnmp;
	}

}
