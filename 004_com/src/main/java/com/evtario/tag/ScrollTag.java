/*
 * JSP tag that renders paging controls for a list of size records, shown N2bbSettings.PAGE_SIZE at
 * a time. The controls are a table cell with prev, next and goto links, plus the JavaScript those
 * links call. The script sets fields of the HTML form named formName and submits it. The tag must
 * therefore sit inside that form, and the form must also have a field named action. The tag writes
 * the recStart hidden field and the gotoPage text box itself.
 */
package com.evtario.tag;

import com.evtario.util.N2bbSettings;
import com.evtario.util.ScrollUtil;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScrollTag extends TagSupport {

	// simple logger
	private Log n2bbLog = LogFactory.getLog("n2bbLog");

	// tag attribute variables
	private int recStart;
	private int size;
	private String styleClass;
	private String formName;
	private String action;

	public void setRecStart(int recStart) {
		this.recStart = recStart;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int doStartTag() throws JspTagException {

		try {
			n2bbLog.debug("enter");
			
			// display variables
			int pageSize = N2bbSettings.PAGE_SIZE;
			n2bbLog.debug("recStart (requested)... " + recStart);
			// adjust the requested start record
			recStart = ScrollUtil.getStartRecord(recStart, pageSize, size);
			n2bbLog.debug("recStart (final)... " + recStart);
			// compute page positions
			int currentPage = recStart / pageSize + 1;
			n2bbLog.debug("currentPage... " + currentPage);
			// Rounds up: size 25 with pageSize 10 gives 2 full pages, plus 1 for the remainder, so
			// 3.
			int totalPages = size / pageSize;
			if (size % pageSize > 0)
				totalPages++;
			n2bbLog.debug("totalPages... " + totalPages);
			// -1 marks a missing neighbour. With size 25, recStart 20 gives next 30, which is past
			// 25 and so dropped, and prev 10, which stays. recStart 10 gives prev 0, which is
			// below 1 and so dropped.
			int next = (recStart + pageSize);
			if (next > size)
				next = -1;
			n2bbLog.debug("next... " + next);
			int prev = (recStart - pageSize);
			if (prev < 1)
				prev = -1;
			n2bbLog.debug("prev... " + prev);

			// create scroll links
			StringBuffer scroll = new StringBuffer(
				"\n<script language=\"javascript\">\n");
			scroll.append("function scrollPage(newRecStart) {\n");
			// scrollPage passes the new start record through the hidden recStart field and the
			// configured action through the form's action field.
			scroll.append(
				"  document."
					+ formName
					+ ".action.value=\""
					+ action
					+ "\";\n");
			scroll.append(
				"  document."
					+ formName
					+ ".recStart.value=newRecStart;\n");
			scroll.append("  document." + formName + ".submit();\n");
			scroll.append("}\n");
			scroll.append("function gotoPage() {\n");
			// An empty gotoPage box shows an alert instead of submitting.
			scroll.append(
				"  if (document."
					+ formName
					+ ".gotoPage.value == \"\")\n");
			scroll.append("    alert(\"Please enter a page number.\");\n");
			scroll.append("  else {\n");
			scroll.append(
				"    document."
					+ formName
					+ ".action.value=\""
					+ action
					+ "\";\n");
			scroll.append("    document." + formName + ".submit();\n");
			scroll.append("  }\n");
			scroll.append("}\n");
			scroll.append("</script>\n");
			scroll.append(
				"<input type=\"hidden\" name=\"recStart\">\n");

			// setup page scroller for display
			scroll.append("\n" + "<td");
			if (styleClass != null && !styleClass.trim().equals(""))
				scroll.append(" class=\"" + styleClass + "\"");
			scroll.append(">");
			scroll.append("Page: " + currentPage + " of " + totalPages);
			scroll.append("<img src=\"/images/icn_arrow_left.gif\">");
			// A -1 neighbour is printed as plain text instead of a link.
			if (prev < 0)
				scroll.append(" prev ");
			else
				scroll.append(
					"<a href=\"javascript:scrollPage("
						+ prev
						+ ");\">"
						+ " prev </a>");
			scroll.append(" | ");
			if (next < 0)
				scroll.append(" next ");
			else
				scroll.append(
					"<a href=\"javascript:scrollPage("
						+ next
						+ ");\">"
						+ " next </a>");
			scroll.append("<img src=\"/images/icn_arrow_right.gif\">");
			scroll.append(
				" <a href=\"javascript:gotoPage();\">goto:</a> ");
			scroll.append(
				" <input type=\"text\" name=\"gotoPage\" size=\"4\" value=\"\"/>");
			scroll.append("</td>");

			// send scroll controls to jsp
			HttpServletResponse response =
				(HttpServletResponse) pageContext.getResponse();
			JspWriter out = pageContext.getOut();
			out.write(scroll.toString());

			return SKIP_BODY;
		} catch (Exception e) {
			throw new JspTagException(
				"ScrollTag.doStartTag exception - message... "
					+ e.getMessage());
		}
	}
}
