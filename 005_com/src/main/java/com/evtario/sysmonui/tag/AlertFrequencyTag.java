package com.evtario.sysmonui.tag;

import com.evtario.sysmonui.util.SMUtility;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * Writes an alert frequency as text built by SMUtility.formatAlertFrequency. The count and seconds
 * attributes may be literals or EL expressions.
 */
public class AlertFrequencyTag extends TagSupport {
    private static final long serialVersionUID = 7202326314133258620L;

    private int countInt;
    private int secondsInt;
        
    /**
     * Values starting with "${" are evaluated as EL first. Either way, the result must parse as an
     * int, or Integer.parseInt throws NumberFormatException. A null value throws
     * NullPointerException.
     */
    public void setCount(String count) throws JspException {
        if (count.startsWith("${")) {
            count = (String) ExpressionEvaluatorManager.evaluate("count", count, String.class, this, pageContext);
        }
        countInt = Integer.parseInt(count);
    }

    public void setSeconds(String seconds) throws JspException {
        if (seconds.startsWith("${")) {
            seconds = (String) ExpressionEvaluatorManager.evaluate("seconds", seconds, String.class, this, pageContext);
        }
        secondsInt = Integer.parseInt(seconds);
    }

    /**
     * Callback method for when the start tag is encountered and parsed
     * @return int -- specifices how the container should behave in proceesing the body of the tag
     * @throws JspTagException if an unexpected exception has occurred
     */
    public int doStartTag() throws JspTagException {
        // Any failure, usually from the writer, becomes a JspTagException that keeps only the
        // original message.
        try {
            JspWriter out = pageContext.getOut();
            out.write(SMUtility.formatAlertFrequency(countInt,secondsInt));
        } catch(Exception e) {
            throw(new JspTagException("AlertFrequencyTag.doStartTag exception - message... " + e.getMessage()));
        }
        return SKIP_BODY;
    }
}
