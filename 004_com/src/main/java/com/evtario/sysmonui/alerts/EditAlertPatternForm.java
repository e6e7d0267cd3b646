/*
 * Holds the name and regular expression of an alert pattern, plus an add flag that the action
 * sets. Validation requires both text fields to contain something other than whitespace. It also
 * compiles the pattern with java.util.regex, turning a syntax error into a form error that carries
 * the parser's description and position.
 */
package com.evtario.sysmonui.alerts;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class EditAlertPatternForm extends ActionForm {
    private boolean add;
    private String name;
    private String pattern;

    /**
     * Struts calls reset before it fills the form from the request, so add defaults to true unless
     * the action sets it afterwards.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        add = true;
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        if (isEmpty(name)) {
            errors.add("name", new ActionError("sysmonui.error.alertPattern.nameRequired"));
        }

        if (isEmpty(pattern)) {
            // Pattern errors are filed under the property key "type", not "pattern", so the page
            // must show them under that key.
            errors.add("type", new ActionError("sysmonui.error.alertPattern.patternRequired"));
        }
        else {
            try {
                Pattern.compile(pattern); // no need for the result; just make sure it compiles
            }
            catch (PatternSyntaxException ex) {
                // The message argument joins the parser's description and index; a description D
                // at index 4 yields "D at index 4.".
                errors.add("type", new ActionError("sysmonui.error.alertPattern.invalidPattern", ex.getDescription() + " at index " + ex.getIndex() + "."));
            }
        }

        return errors;
    }

    private boolean isEmpty(String s) {
        // Whitespace-only values count as empty, so a name of "   " fails the required check.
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
