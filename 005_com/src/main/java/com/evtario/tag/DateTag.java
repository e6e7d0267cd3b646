/*
 * Writes a date attribute to the page using the given SimpleDateFormat pattern, or a default
 * pattern when none is given. A null date writes nothing, and any failure is only logged.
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
	
    private Log n2bbLog = LogFactory.getLog(DateTag.class);
    private Date date;
    private String format="";        
   
    public void setDate(Date date) {
    	this.date = date;
    }

    public void setFormat(String format) {
    	this.format = format;
    }

    public int doStartTag() throws JspTagException {
    	n2bbLog.debug("enter.");
        try {
            JspWriter out = pageContext.getOut();
            SimpleDateFormat formatter;
            // A pattern made only of spaces counts as blank, so format="  " also falls back to the
            // default.
            if (format == null || format.trim().equals("")) {
                formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                n2bbLog.debug("format <NULL>, using default=dd-MMM-yyyy hh:mm a");
            } else {
                formatter = new SimpleDateFormat(format);
            }
            if (date != null) {
                out.write(formatter.format(date));
            } else {
            	n2bbLog.debug("no date written for <NULL> value.");
            }
        } catch(Exception e) {
        	// An invalid pattern fails here, so the tag writes nothing instead of failing the
        	// page.
        	n2bbLog.error("Error in Date Tage. e= "+e+":"+e.getMessage(), e);
        }
        return SKIP_BODY;
    }
}
