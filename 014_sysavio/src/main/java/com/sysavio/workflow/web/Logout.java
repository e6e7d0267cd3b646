/*
 * Ends a user's session on a GET. When the request already has a session, it removes the stored
 * SSO principal and then invalidates the session; the response is left without a body.
 */
package com.sysavio.workflow.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Logout extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * A key to obtain the session attribute in the form of a SSOPrincipal from the session.
     */
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";

    private static final Logger LOGGER = Logger.getLogger(WorkflowOAuthFilter.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Going to log out user from provider");

        // getSession(false) returns null instead of creating a session, so a request without one
        // does nothing.
        HttpSession session = request.getSession(false);
        if(session == null) {
            return;
        }
        session.removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        LOGGER.debug("Invalidating Session with ID: " + session.getId());
        session.invalidate();
    }
}
