/*
 * JSP tag that includes its body only when the request's user is in the given role. It is also the
 * base class for AuthorizedLinkTag, which reuses the protected role field. A role starting with
 * "${" is evaluated as an expression; any other value is used as given.
 */
package com.evtario.tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;

public class AuthorizedTag extends TagSupport {
    
    protected String role = null;
    public void setRole(String role) throws JspException {
        if(role.startsWith("${")) {
            this.role = (String)ExpressionEvaluatorManager.evaluate(
                    "role", 
                    role, 
                    String.class, 
                    this, 
                    pageContext);
        } else {
            this.role = role;
        }
    }
    
    public int doStartTag() throws JspException {
        HttpServletRequest req = 
                (HttpServletRequest)pageContext.getRequest();
        if (req.isUserInRole(role)) {
            return EVAL_BODY_INCLUDE;
        } else {
            return SKIP_BODY;
        }
    }
    
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

}
