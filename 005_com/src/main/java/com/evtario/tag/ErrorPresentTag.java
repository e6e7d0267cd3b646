package com.evtario.tag;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.taglib.logic.ConditionalTagBase;

/**
 * A *slightly* modified version of the standard Struts errors-present tag.
 * The only difference between this and the original is that we handle a null error set,
 * which is treated as no errors being present.
 */
public class ErrorPresentTag extends ConditionalTagBase {

    /**
     * Condition evaluation method.
     *
     * @exception JspException only
     */
    protected boolean condition() throws JspException {
        return (condition(true));
    }

    /**
     * Evaluates the requested condition.
     *
     * @param desired Desired result of the boolean test
     *
     * @exception JspException only
     */
    protected boolean condition(boolean desired) throws JspException {
        // With no name given, it looks under the standard Struts key for request-scope errors. The
        // default is stored on this tag instance.
        if (name == null) {
            name = "org.apache.struts.action.ERROR";
        }

        boolean present = false;
        // A missing attribute, a null iterator, or any exception, including a ClassCastException
        // when the attribute is not ActionErrors, all count as "no errors present".
        try{
            ActionErrors value = (ActionErrors) pageContext.getAttribute(name, PageContext.REQUEST_SCOPE);
            // This test is for possible NULL POINTER problem
            if (value == null) {
                present = false;
            } else {
                Iterator errors = value.get(property);
                if (errors != null) {
                    present = errors.hasNext();
                }
            }
        } catch(Exception e) {
            present = false;
        }

        // desired lets one test serve both "present" and "not present" checks.
        if (present == desired) {
            return (true);
        } else {
            return (false);
        }

    }    
}
