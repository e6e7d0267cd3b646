/*
 * JSP tag that writes a Date using a SimpleDateFormat pattern. When the pattern is null or blank,
 * it falls back to dd-MMM-yyyy hh:mm a.
 */
package com.evtario.tag;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateTag extends TagSupport {

	// simple logger
	private Log n2bbLog = LogFactory.getLog(DateTag.class);

	private Date date = null;
	private String format = "";

	public void setDate(Date date) {
		this.date = date;
	}

	public void setFormat(String format) {
		this.format = format;
	}


	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspTagException {

		n2bbLog.debug("enter.");

		try {

			JspWriter out = pageContext.getOut();

			// get date format to apply
			SimpleDateFormat formatter;
			if (format == null || format.trim().equals("")) {
				formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
				n2bbLog.debug(
					"format <NULL>, using default=dd-MMM-yyyy hh:mm a");
			} else {
				// An invalid pattern makes this constructor throw IllegalArgumentException; the
				// catch below logs it, so nothing is written.
				formatter = new SimpleDateFormat(format);
			}

			// send formatted date to output stream
			if (date != null) {
				out.write(formatter.format(date));
			} else {
				n2bbLog.debug("no date written for <NULL> value.");
			}

		} catch (Exception e) {
			n2bbLog.error(
				"Error in Date Tage. e= " + e + ":" + e.getMessage(),
				e);
		}

		// Errors never reach the page, and the body is always skipped.
		return SKIP_BODY;
	}
}
