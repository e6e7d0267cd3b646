/*
 * Servlet that ends the caller's login on GET by dropping the SSO principal from the session and
 * then invalidating the session; nothing is written to the response body.
 */
package com.sysavio.workflow.web;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Logout extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkflowOAuthFilter.class));

    public Logout() {
        super();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Going to log out user from provider");
        // Passing false avoids creating a new session; with no session there is nothing to log
        // out, so the method returns.
        HttpSession session = request.getSession(false);

        if (session == null) {
            return;
        }
        session.removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        LOGGER.debug("Invalidating Session with ID: " + session.getId());
        session.invalidate();
    }
}
