/*
 * JSP tag that writes an alert frequency as text produced by SMUtility.formatAlertFrequency from a
 * count and a span in seconds. Each attribute arrives as a string. It is evaluated as an
 * expression when it starts with "${", and is then parsed to an int before doStartTag runs.
 */
package com.evtario.sysmonui.tag;

import com.evtario.sysmonui.util.SMUtility;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * This tag formats the alert frequency as NNN per HH Hrs MM Mins SS Secs
 */
public class AlertFrequencyTag extends TagSupport {

	private static final long serialVersionUID = 7202326314133258620L;
	
	private int countInt;
	private int secondsInt;
	
	public AlertFrequencyTag() {}
	
	/**
	 * Throws NumberFormatException if the value is not a plain integer after any evaluation.
	 */
	public void setCount(String count) throws JspException {
		if(count.startsWith("${")) {
			count = (String)ExpressionEvaluatorManager.evaluate("count", count, String.class, this, pageContext);
		}
		countInt = Integer.parseInt(count);
	}

	public void setSeconds(String seconds) throws JspException {
		if(seconds.startsWith("${")) {
			seconds = (String)ExpressionEvaluatorManager.evaluate("seconds", seconds, String.class, this, pageContext);
		}
		secondsInt = Integer.parseInt(seconds);
	}
									
	public int doStartTag() throws JspTagException {

		try {
			
			// get tag output writer
			JspWriter out = pageContext.getOut();
	
			out.write(SMUtility.formatAlertFrequency(countInt, secondsInt));
			
			// The tag's body is never processed. Any exception from writing is rethrown as a
			// JspTagException that carries only the cause's message.
			return SKIP_BODY;
		} 
		catch (Exception e) {
			throw new JspTagException("AlertFrequencyTag.doStartTag exception - message... " + e.getMessage());
		}
	}
}
