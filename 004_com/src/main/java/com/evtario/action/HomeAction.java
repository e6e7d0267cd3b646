/*
 * Chooses the landing page. A configured homepage wins outright; otherwise the signed-in user's
 * credentials are looked up and cached in the session before forwarding to "success". A request
 * with no authenticated principal goes to the "logout" forward.
 */
package com.evtario.action;

import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.IAuthorizationManager;

import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class HomeAction extends Action
{
    private static final String SUCCESS_FORWARD = "success";
    private static final String FAILURE_FORWARD = "logout";
    
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    {
        ServletContext servletContext = servlet.getServletContext();
        String homepage = servletContext.getInitParameter("global.homepage");
        // When the "global.homepage" context parameter is set, no principal check or credential
        // lookup happens.
        if (homepage != null)
        	return new ActionForward(homepage);
        
        Principal principal = request.getUserPrincipal();
        if(principal == null)
        	return mapping.findForward(FAILURE_FORWARD);
        
        IAuthorizationManager manager = AuthorizationManager.getInstance();
        Credentials credentials = manager.getCredentials(principal);
        // Later requests in the session can read the credentials under "credentials" without
        // another lookup.
        request.getSession().setAttribute("credentials", credentials);
        return mapping.findForward(SUCCESS_FORWARD);
    }
}
