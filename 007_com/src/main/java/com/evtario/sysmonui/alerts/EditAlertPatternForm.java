/*
 * Carries the name and regular expression of an alert pattern being added or edited, and validates
 * them. Both must be non-blank, and the expression must compile under java.util.regex.
 */
package com.evtario.sysmonui.alerts;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form for adding or editing alert patterns.
 */
public class EditAlertPatternForm extends ActionForm {

    private boolean add;
	private String name;
	private String pattern;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
    	// Restored before each population, so a request without an add parameter counts as adding.
    	add = true;
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
    	ActionErrors errors = new ActionErrors();

    	if (isEmpty(name))
			errors.add("name", new ActionMessage("sysmonui.error.alertPattern.nameRequired"));

    	// Messages about the pattern are filed under the "type" key.
    	if (isEmpty(pattern))
    		errors.add("type", new ActionMessage("sysmonui.error.alertPattern.patternRequired"));
    	else {
    		try {
    			// Compiled only to test its syntax, then discarded. On failure the message carries
    			// the exception's description and index, e.g. "... at index 3.".
    			Pattern.compile(pattern);
    		} catch (PatternSyntaxException ex) {
    			errors.add("type", new ActionMessage("sysmonui.error.alertPattern.invalidPattern",
    					ex.getDescription() + " at index " + ex.getIndex() + "."));
    		}
    	}

		return errors;
	}

    private boolean isEmpty(String s) {
        // Whitespace-only text counts as empty.
        return s == null || s.trim().equals("");
    }

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
