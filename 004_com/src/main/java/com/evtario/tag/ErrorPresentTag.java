package com.evtario.tag;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.taglib.logic.ConditionalTagBase;

/**
 * Custom tag that tests whether an error is present in request scope,
 * and only evaluates the tag body if this is the case.
 *
 */
public class ErrorPresentTag extends ConditionalTagBase {

    /**
     * Evaluate conditionally whether to evaluate the body of this tag or skip it.
     */
    protected boolean condition() throws JspException {
		return(condition(true));
	}

    protected boolean condition(boolean desired) throws JspException {

        // With no name attribute, errors are looked up under the Struts default error key.
        if (name == null) {
            name = org.apache.struts.action.Action.ERROR_KEY;
        }
        boolean present = false;
        try {
            // A missing attribute, an attribute of another type, or any other failure counts as no
            // error being present.
            ActionErrors value = (ActionErrors)
                pageContext.getAttribute(name, PageContext.REQUEST_SCOPE);
            if (value == null) {
                present = false;
            } else {
            	// Errors count as present only when the iterator returned for the property has at
            	// least one element.
            	Iterator errors = value.get(property);
				if (errors != null && errors.hasNext()) {
	                present = true;
            	}
            }
        } catch (Exception e) {
        	present = false;
        }
        // If desired is true, the body renders when errors exist; if false, it renders when none
        // exist.
        return (present == desired);
    }
}
