/*
 * JSP tag that wraps its body in a link only for users in the role inherited from AuthorizedTag.
 * The body is always included, so other users see the same content as plain text. doEndTag repeats
 * the role check, so the closing anchor is written only when the opening one was.
 */
package com.evtario.tag;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class AuthorizedLinkTag extends AuthorizedTag {
	protected Log n2bbLog = LogFactory.getLog("n2bbLog");

	private String url;

	public void setUrl(String url) throws JspException {
		if (url.startsWith("${")) {
			this.url = (String)ExpressionEvaluatorManager.evaluate(
				"url",
				url,
				String.class,
				this,
				pageContext);
		}
		else {
			this.url = url;
		}
	}

	public int doStartTag() throws JspException {
		HttpServletRequest req =
			(HttpServletRequest)pageContext.getRequest();

		try {
			if (req.isUserInRole(this.role)) {
				// The url is XML-escaped before it goes into the href attribute.
				pageContext.getOut().print("<a href=\"" + StringEscapeUtils.escapeXml(this.url) + "\">");
			} 
		}
		catch (IOException e) {
			// Write failures are logged rather than thrown, so the rest of the page still renders.
			n2bbLog.error("Error writing to JSP", e);
		}
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {

		HttpServletRequest req =
			(HttpServletRequest)pageContext.getRequest();

		try {
			if (req.isUserInRole(this.role)) {
				pageContext.getOut().print("</a>");
			} 
		}
		catch (IOException e) {
			n2bbLog.error("Error writing to JSP", e);
		}
		
		return EVAL_PAGE;
	}

}
