package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.Credentials;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.RequestProcessor;

/**
 *
 * <p/>
 * This class hooks into the web application to verify if the user
 * session is valid.
 * <p/>
 * This class also handles the authorization of users to
 * access web application resources.
 */
public class WFSRequestProcessor extends RequestProcessor {
	private static final Logger logger = Logger.getLogger(WFSRequestProcessor.class);
	private static final String LOGIN_PATH = "/security/home.do";
	private static final String ACCESS_DENIED_PATH = "unAuthorizedAccess.do?method=unAuthorizedAccess";
	/**
	 * This method is used to check if HttpSession is Active or not.
	 * If session is not Active then it redirects to LOGIN page.
	 */
	public boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		Credentials credentials = (Credentials) session.getAttribute("credentials");
		String uri = request.getRequestURI();
		String url = uri;
		String query = request.getQueryString();

		if (query != null) {
			url += "?" + query;
		}

		// Check if credentials are available
		if (credentials != null) {
			// Get list of actions the user is allowed to access
			Collection<String> actions = credentials.getActions();

			boolean found = false;

			// Always allow user to access access denied page.....
			if (matchesPath(uri, query, ACCESS_DENIED_PATH)) {
				return true;
			}

			// Check url against all actions
			for (String path : actions) {
				found = found || matchesPath(uri, query, path);
			}

			// Redirect to access denied page
			if (!found) {
				try {
					logger.warn("URL " + url + " access is denied!");
					response.sendRedirect(response.encodeRedirectURL((request.getContextPath() + "/" + ACCESS_DENIED_PATH)));
				} catch (IOException ioException) {
					// Redirect to the access denied page failed
					logger.error("Forwarding is failed", ioException);
					return true;
				}
			}

			return found;
		}

		// Else this user has not logged in or their session has expired
		else {
			// Dispose of session safely if possible
			session.invalidate();

			// Set expired session status
			ServletContext context = getServletContext();
			context.setAttribute("SESSION_EXPIRED", "SESSION_EXPIRED");

			logger.warn("Session has expired, redirecting to login page");

			// If REDIRECT is requested, remember the requested url in a new session
			if(Boolean.valueOf(request.getParameter("redirect"))) {
				session = request.getSession(true);
				session.setAttribute("redirectUrl", url);
			}

			// Attempt to redirect to the login form
			try {
				response.sendRedirect(request.getContextPath() + LOGIN_PATH);
			} catch (IOException e) {
				// Log error
				logger.error("Redirection failed", e);
			}

			// Return false to signify failure and resource access cancelled
			return false;
		}
	}

	private static boolean matchesPath(String uri, String query, String path) {
		int separator = path.indexOf('?');
		if (separator < 0) {
			return uri.endsWith(path);
		}
		String allowedQuery = path.substring(separator + 1);
		return query != null && uri.endsWith(path.substring(0, separator))
				&& (query.equals(allowedQuery) || query.startsWith(allowedQuery + "&"));
	}
}
