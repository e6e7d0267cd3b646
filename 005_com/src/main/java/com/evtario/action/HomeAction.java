/*
 * Routes a home-page request. A homepage set as a context init parameter takes priority. Without
 * one, an unauthenticated request goes to the logout forward. An authenticated request has its
 * credentials fetched from the registered authorization manager and stored in the session, then
 * goes to the success forward.
 */
package com.evtario.action;

import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
* Action to handle requesting the user's home page.
*/
public class HomeAction extends Action {

	/**
	* Global forward used for forwarding to home page.
	*/
	private static final String SUCCESS_FORWARD = "success";

	/**
	* Global forward used for forwarding to logout
	*/
	private static final String FAILURE_FORWARD = "logout";

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ServletContext servletContext = servlet.getServletContext();
		String homepage = servletContext.getInitParameter("global.homepage");

		// When set, this path is returned before any principal check, so no credentials are stored
		// in the session.
		if(homepage != null) {
			return new ActionForward(homepage);
		}

		Principal principal = request.getUserPrincipal();

		// A null principal means the container has not authenticated this request.
		if (principal == null) {
			return mapping.findForward(FAILURE_FORWARD);
		}

		IAuthorizationManager manager = (IAuthorizationManager)ServiceRegistry.getDefault().lookup(IAuthorizationManager.class);
		Credentials credentials = manager.getCredentials(principal);
		// Stored in session scope under "credentials", replacing any earlier value for this
		// session.
		request.getSession().setAttribute("credentials", credentials);
		return mapping.findForward(SUCCESS_FORWARD);
	}
}
