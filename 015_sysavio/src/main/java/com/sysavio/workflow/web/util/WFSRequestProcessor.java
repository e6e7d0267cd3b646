/*
 * Acts as the Struts request pre-processor that gates each request on the logged-in user's allowed
 * action paths. processPreprocess sets the configured encoding, rebuilds the URL with its query,
 * lets the access-denied page through and rejects requests that have no principal. Credentials are
 * fetched once and cached in the session under the "credentials" attribute. The request proceeds
 * when any allowed path matches; otherwise the user is redirected to the access-denied page and
 * processing stops.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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

public class WFSRequestProcessor extends RequestProcessor
{
    private static final String SERVICE_NAME = "WORKFLOW_CREDENTIALS_MANAGER";
    private static final Logger logger;
    /**
     * Compared against the full URL including its query, and also used as the redirect target when
     * no path matches.
     */
    private static final String ACCESS_DENIED_PATH = "/workflow/unAuthorizedAccess.do?method=unAuthorizedAccess";
    
    static
    {
        logger = new TitleWoContextLogger(Logger.getLogger(com.sysavio.workflow.web.util.WFSRequestProcessor.class));
    }

    /**
     * Pre processing the requests. It checks if user is authenticated and is authorized to access the requested URL.
     */
    @Override
    public boolean processPreprocess(HttpServletRequest request, HttpServletResponse response)
    {
        // Setting the character encoding of the request.
        setCharacterEncoding(request, response);
        String uri = request.getRequestURI();
        String url = uri;
        String query = request.getQueryString();
        if (query != null)
        {
            url = url.concat("?").concat(query);
        }
        logger.debug("url = " + url);
        // Lets the denial page itself through, so the redirect below cannot loop.
        if (url.equals(ACCESS_DENIED_PATH))
        {
            return true;
        }
        Principal principal = PrincipalFinder.current(request);
        // Returning false stops Struts processing without this method writing any response.
        if (principal == null)
        {
            logger.warn("User is not logged in");
            return false;
        }
        Credentials credentials = (Credentials) request.getSession().getAttribute("credentials");
        // Credentials are not re-read while this session attribute is set.
        if (credentials == null)
        {
            credentials = getCredentials(principal);
            request.getSession().setAttribute("credentials", credentials);
        }
        for (String path : credentials.getActions())
        {
            if (matchesPath(uri, url, path))
            {
                logger.debug("url contains path: " + path);
                return true;
            }
        }

        logger.warn("Access denied. URL: " + url + " Redirecting to: " + ACCESS_DENIED_PATH);
        try
        {
            // The redirect target is encoded so that a URL-rewritten session id is kept.
            response.sendRedirect(response.encodeRedirectURL(ACCESS_DENIED_PATH));
        } catch (IOException e)
        {
            logger.error("Forwarding failed", e);
        }
        return false;
    }

    /**
     * Checks the allowed path against the request URI. The part before any query in the allowed
     * path must end the URI, and a query part must be the request's query or begin it before a '&'.
     */
    private static boolean matchesPath(String uri, String url, String path)
    {
        if (path == null)
        {
            return false;
        }
        int queryStart = path.indexOf('?');
        if (queryStart < 0)
        {
            return matchesUri(uri, path);
        }
        // For uri "/app/workflow/list.do" with query "method=show&page=2", query here is
        // "?method=show&page=2". The allowed path "workflow/list.do?method=show" therefore
        // matches, but "?method=sho" would not, because the allowed query must be followed by "&"
        // or end the URL.
        String query = url.substring(uri.length());
        String allowedQuery = path.substring(queryStart);
        return matchesUri(uri, path.substring(0, queryStart))
                && (query.equals(allowedQuery) || query.startsWith(allowedQuery + "&"));
    }

    private static boolean matchesUri(String uri, String path)
    {
        // Drops any ";" path parameter, such as a session id, before comparing.
        uri = uri.split(";")[0];
        // A path without a leading slash gets one, so "list.do" matches "/app/list.do" but not
        // "/app/mylist.do".
        return uri.equals(path) || uri.endsWith(path.startsWith("/") ? path : "/" + path);
    }

    private Credentials getCredentials(Principal principal)
    {
        Credentials credentials = null;
        ICredentialsManager manager = ((ICredentialsManager) ServiceRegistry.getDefault().lookup(SERVICE_NAME));
        try
        {
            credentials = manager.getCredentials(principal);
        } catch (CredentialException e)
        {
            logger.warn("Exception while getting credentials", e);
            // On a failed lookup, credentials built from three empty sets are returned, and the
            // caller caches them in the session like a real result.
            credentials = new Credentials(principal, new HashSet<>(), new HashSet<>(), new HashSet<>());
        }
        return credentials;
    }

    /**
     * Set the character encoding of the request to the configured value.
     * @param request
     * @param response
     */
    private void setCharacterEncoding(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // On failure, the warning is logged and the container's default encoding stays in
            // place.
            String encoding = CommonUtils.getCharacterEncoding();
            request.setCharacterEncoding(encoding);
            response.setContentType("text/html; charset=" + encoding);
        } catch (Exception e)
        {
            logger.warn("Failed to set character encoding to configured value, using default.", e);
        }
    }
}
