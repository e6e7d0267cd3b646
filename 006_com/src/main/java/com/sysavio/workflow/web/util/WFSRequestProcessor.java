/*
 * Filters every Struts request before it reaches an action. It first applies the configured
 * character encoding to the request and response, then lets the login, access-denied and help URLs
 * through without checks. Any other URL needs a principal: its credentials are fetched from the
 * registry's credentials manager and stored in the session, and the request proceeds only if one
 * of their action paths matches the request path and query. Otherwise the user is redirected to
 * the access-denied page, and returning false from this hook stops Struts from handling the
 * request.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.CredentialException;
import com.sysavio.workflow.auth.Credentials;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.RequestProcessor;

public class WFSRequestProcessor extends RequestProcessor{

    /**
     * Registry key used to look up the credentials manager on each checked request.
     */
    private static final String SERVICE_NAME = "WORKFLOW_CREDENTIALS_MANAGER";

    private static final Logger logger = Logger.getLogger(WFSRequestProcessor.class);

    /**
     * These are compared with the request URI plus its query string, so the help path is open only
     * with exactly this query.
     */
    private static final String HELP_ACTION_PATH = "/workflow/help.do?method=getHelp";
    private static final String ACCESS_DENIED_PATH = "/workflow/unAuthorizedAccess.do";
    private static final String LOGIN_PATH = "/workflow/login.do";

    @Override
    public boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {
        try {
            // If the encoding cannot be applied, the failure is logged and the request continues
            // with the container's default encoding.
            String characterEncoding = CommonUtils.getCharacterEncoding();
            request.setCharacterEncoding(characterEncoding);
            response.setContentType("text/html; charset=" + characterEncoding);
        } catch (Exception e) {
        logger.warn("Failed to set character encoding to configured value, using default.", e);
        }

        final String uri = request.getRequestURI();
        String url = uri;
        final String query = request.getQueryString();
        if (query != null) {
            url = url + "?" + query;
        }
        logger.debug("url = " + url);
        // The match is exact, so an extra parameter or a path parameter sends even these URLs
        // through the credential check.
        if (url.equals(LOGIN_PATH) || url.equals(ACCESS_DENIED_PATH) || url.equals(HELP_ACTION_PATH)) {
            logger.debug("url is login, access denied or help path");
        } else {
            Principal p = PrincipalFinder.current(request);
            if (p == null) {
                logger.warn("User is not logged in");
                // No redirect or response body is sent here; the request just stops.
                return false;
            }
            // A missing manager aborts the request with an unchecked exception instead of denying
            // access.
            ICredentialsManager manager = (ICredentialsManager) ServiceRegistry.getDefault().lookup(SERVICE_NAME);
            if (manager == null) {
                throw new RuntimeException("Null CredentialsManager obtained from Service Registry");
            }
            Credentials credentials = null;

            try {
                credentials = manager.getCredentials(p);
            } catch (CredentialException exCred) {
                logger.error("Exception while getting credentials", exCred);
                // On lookup failure the user gets empty credentials with no actions, so the loop
                // below finds no match and the request is redirected to access-denied.
                credentials = new Credentials(p, new HashSet < String > (), new HashSet <String> (), new HashSet < String > ());
            }
            // Overwritten on every checked request, so the session always holds the credentials
            // from the latest check.
            request.getSession().setAttribute("credentials", credentials);

            // The first matching action path grants access; order does not matter.
            for (String path: credentials.getActions()) {
                if (matchesAction(uri, query, path)) {
                    logger.debug("url contains path: " + path);
                    return true;
                }
            }
            logger.warn("Access denied. URL: " + url + " Redirecting to: " + ACCESS_DENIED_PATH);
            try {
                response.sendRedirect(response.encodeRedirectURL(ACCESS_DENIED_PATH));
            } catch (IOException e) {
                logger.error("Forwarding failed", e);
            }
            return false;
        }
        return true;
    }

    /**
     * A path with no '?' ignores the query. For "/wo/list.do?method=show", query "method=show" or
     * "method=show&page=2" matches, but "page=2&method=show" or a null query does not.
     */
    private static boolean matchesAction(String uri, String query, String path) {
        int q = path.indexOf('?');
        if (q < 0) {
            return matchesPath(uri, path);
        }
        String allowedQuery = path.substring(q + 1);
        return matchesPath(uri, path.substring(0, q)) && query != null
                && (query.equals(allowedQuery) || query.startsWith(allowedQuery + "&"));
    }

    private static boolean matchesPath(String uri, String p) {
        // Drops path parameters such as a session id. For example, "/ctx/wo/list.do;jsessionid=AB"
        // becomes "/ctx/wo/list.do", which ends with "/wo/list.do" and so matches p "wo/list.do".
        uri = uri.split(";")[0];
        return uri.equals(p) || uri.endsWith(p.startsWith("/") ? p : "/" + p);
    }

}
