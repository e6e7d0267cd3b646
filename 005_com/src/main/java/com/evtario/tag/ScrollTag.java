package com.evtario.tag;

import com.evtario.util.N2bbSettings;
import com.evtario.util.ScrollUtil;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will build the previous and next button, and set the jsp page values for passing the next record start value.
 *
 */
public class ScrollTag extends TagSupport {
    /**
     * Renders a page counter, prev/next links and a goto box, plus the JavaScript that posts the
     * form named formName. The tag must sit inside that form. The form must also have a field
     * named "action", because the script sets it before submitting.
     */
    private Log n2bbLog = LogFactory.getLog("n2bbLog");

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

    /**
     * Callback method for when the start tag is encountered and parsed
     * @return int -- specifices how the container should behave in proceesing the body of the tag
     * @throws JspTagException if an unexpected exception has occurred
     */
    public int doStartTag() throws JspTagException {
        try {
            n2bbLog.debug("enter");

            // get the page size which is used for incrementing record start
            int pageSize = N2bbSettings.PAGE_SIZE;
            n2bbLog.debug("recStart (requested)... " + recStart);
            
            // make sure the record start is in a valid range
            recStart = ScrollUtil.getStartRecord(recStart, pageSize, size);
            n2bbLog.debug("recStart (final)... " + recStart);

            // get the current page (based on 1)
            int currentPage = recStart/pageSize + 1;
            n2bbLog.debug("currentPage... " + currentPage);

            // get the total number of pages
            int totalPages = size/pageSize;
            // A partial last page counts as a full page.
            if (size % pageSize > 0) {
                totalPages += 1;
            }
            n2bbLog.debug("totalPages... " + totalPages);
            
            // check to make sure that there is a next page
            // start by assuming we should display a next button
            // and therefore the next record start is based on current record start just plus the pagesize
            int next = recStart + pageSize;
            // if it's greater than the size then we don't want to display it
            // so set it to -1 to indicate we will display "next" with no link 
            if (next > size) {
                // -1 marks the link as unavailable. The output below tests for "< 0" and prints
                // plain text instead of a link.
                next = -1;
            }
            n2bbLog.debug("next... " + next);
            
            // now check if we should display a previous button
            // start by assuming we should display a previous button
            // and therefore the previous record start is based on current record start minus the pagesize
            int prev = recStart - pageSize;
            // if it's less than 1 then we don't want to display it
            // so set it to -1 to indicate we will display "prev" with no link 
            if (prev < 1) {
                // Uses the same -1 convention as next.
                prev = -1;
            }
            n2bbLog.debug("prev... " + prev);

            // set up the javascript function to post the form
            StringBuffer scroll = new StringBuffer("\n"+"<script language=\"javascript\">\n");
            scroll.append("function scrollPage(newRecStart) {\n");
            scroll.append("  document."+formName+".action.value=\""+action+"\";\n");
            scroll.append("  document."+formName+".recStart.value=newRecStart;\n");
            scroll.append("  document."+formName+".submit();\n");
            scroll.append("}\n");
            scroll.append("function gotoPage() {\n");
            scroll.append("  if (document."+formName+".gotoPage.value == \"\")\n");
            scroll.append("    alert(\"Please enter a page number.\");\n");
            scroll.append("  else {\n");
            scroll.append("    document."+formName+".action.value=\""+action+"\";\n");
            scroll.append("    document."+formName+".submit();\n");
            scroll.append("  }\n"); 
            scroll.append("}\n");
            scroll.append("</script>\n");
            // These inputs are emitted by the tag itself. The script's references to recStart and
            // gotoPage depend on them.
            scroll.append("<input type=\"hidden\" name=\"recStart\">\n");
            
            // build the output
            scroll.append("\n"+"<td");
            if (styleClass != null && !styleClass.trim().equals("")) {
                scroll.append(" class=\""+styleClass+"\"");
            }
            scroll.append(">");
            scroll.append("Page: "+currentPage+" of "+totalPages);
            scroll.append("<img src=\"/images/icn_arrow_left.gif\">");
            if (prev < 0) {
                scroll.append(" prev ");
            } else {
                scroll.append("<a href=\"javascript:scrollPage("+prev+");\"> prev </a>");
            }
            scroll.append(" | ");
            if (next < 0) {
                scroll.append(" next ");
            } else {
                scroll.append("<a href=\"javascript:scrollPage("+next+");\"> next </a>");
            }
            scroll.append("<img src=\"/images/icn_arrow_right.gif\">");
            scroll.append(" <a href=\"javascript:gotoPage();\">goto:</a> ");
            scroll.append(" <input type=\"text\" name=\"gotoPage\" size=\"4\" value=\"\"/>");
            scroll.append("</td>");

            // create the jsp out
            HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
            JspWriter out = pageContext.getOut();
            out.write(scroll.toString());
        } catch(Exception e) {
            // Any failure, including division by zero if PAGE_SIZE is 0, becomes a JspTagException
            // that carries only the message.
            throw(new JspTagException("ScrollTag.doStartTag exception - message... " + e.getMessage()));
        }
        return SKIP_BODY;
    }
}
