package com.sysavio.workflow.web.tag;

import com.sysavio.workflow.auth.Credentials;

import java.util.Set;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Custom tag to check if user has permission for an operation. Checks whether the sections list 
 * passed earlier as session object contains the name of the section for which the check is to be performed.
 * 
 */
public class PermissionAuthManager extends TagSupport {

    private static final long serialVersionUID = 7602506287776510309L;
    private String sectionName;
    /**
     * By default the body is shown only when the user has the section; "false" inverts this.
     */
    private String authStatus="true";

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(String authStatus) {
        this.authStatus = authStatus;
    }

    /**
     * Checks if the privileges list has item specified in sectionName
     */
    public int doStartTag(){
        // The session must hold a Credentials under "credentials"; otherwise getSections() throws
        // NullPointerException.
        Credentials credentials = (Credentials)pageContext.getSession().getAttribute("credentials");
        Set<String> sections = credentials.getSections();
        // The value is trimmed and compared without regard to case. Any value other than "false"
        // gives the normal check.
        if(getAuthStatus().trim().equalsIgnoreCase("false"))
        {
            if(!sections.contains(getSectionName()))
                return TagSupport.EVAL_BODY_INCLUDE;
            else
                return TagSupport.SKIP_BODY;
        }
        else
        {
            if(sections.contains(getSectionName()))
                return TagSupport.EVAL_BODY_INCLUDE;
            else
                return TagSupport.SKIP_BODY;
        }
    }
    
}
