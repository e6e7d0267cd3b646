/*
 * JSP tag that inverts AuthorizedTag: its body is shown only when the user is not in the given
 * role.
 */
package com.evtario.tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class NotAuthorizedTag extends TagSupport {
    
    private String role = null;
    
    /**
     * The role is used literally; unlike AuthorizedTag, a "${" expression is not evaluated.
     */
    public void setRole(String role) {
        this.role = role;
    }
    
    public int doStartTag() throws JspException {
        HttpServletRequest req = 
                (HttpServletRequest)pageContext.getRequest();
        if (req.isUserInRole(role)) {
            return SKIP_BODY;
        } else {
            return EVAL_BODY_INCLUDE;
        }
    }
    
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

}
