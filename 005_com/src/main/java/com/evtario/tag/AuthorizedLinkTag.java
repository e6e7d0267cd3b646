package com.evtario.tag;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

/**
 * This class will create an HTML link <A> tag, based on passed in information.  This will be checked for user authorization based on user role name.
 * After authorization has succeeded, then this tag will create the link tag based on passed in parameters by just printing it out, onto the JSP page.
 *
 */
public class AuthorizedLinkTag extends AuthorizedTag {
    protected Log n2bbLog = LogFactory.getLog("n2bbLog"); 

    private String url;

    public void setUrl(String url) throws JspException {
        if (url.startsWith("${")) {
            this.url = (String) ExpressionEvaluatorManager.evaluate("url", url, String.class, this, pageContext);
        } else {
            this.url = url;
        }
    }

    /**
     * The anchor is opened only for users in the inherited role. The body is always included, so
     * other users see the body as plain text with no link.
     */
    public int doStartTag() throws JspException {
        HttpServletRequest req = (HttpServletRequest) this.pageContext.getRequest();
        
        try {
	        if (req.isUserInRole(this.role)) {
	            this.pageContext.getOut().print("<a href=\"" + StringEscapeUtils.escapeXml(this.url) + "\">");
	        }
        } catch (IOException e) {
        	n2bbLog.error("Error writing to JSP", e);
        }
        
        return EVAL_BODY_INCLUDE;
    }

	/**
	 * Tests the same role as doStartTag, so "</a>" is written only when "<a>" was.
	 */
	public int doEndTag() throws JspException {
		HttpServletRequest req = (HttpServletRequest) this.pageContext.getRequest();

		try {
			if (req.isUserInRole(this.role)) {
				this.pageContext.getOut().print("</a>");
			}
		} catch (IOException e) {
			n2bbLog.error("Error writing to JSP", e);
		}

		return EVAL_PAGE;
	}
}
