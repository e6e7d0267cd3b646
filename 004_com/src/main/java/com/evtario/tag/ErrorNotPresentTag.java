package com.evtario.tag;

import javax.servlet.jsp.JspException;

/**
 * Subclass of <strong>ErrorPresentTag</strong> that has the same
 * functionality but reverses the condition it tests.
 *
 */

public class ErrorNotPresentTag extends ErrorPresentTag {

    /**
     * Evaluate conditionally whether to evaluate the body of this tag or skip it.
     */
    protected boolean condition() throws JspException {
	    // Passing false makes the body render only when no error is stored.
	    return (condition(false));
    }
}
