/*
 * Checks each Struts request before its action runs: it sets the configured character encoding,
 * lets the access-denied page through and requires a logged-in principal. The user's credentials
 * are fetched once per session from the credentials manager service and cached under the session
 * attribute "credentials". A request goes on only if one of the credential's action paths matches
 * its URI and query. Otherwise the browser is redirected to the access-denied page and processing
 * stops.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.CredentialException;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.RequestProcessor;

/**
 * Workflow Service Request Processor
 */
public class WFSRequestProcessor extends RequestProcessor {

    private static final String SERVICE_NAME = "WORKFLOW_CREDENTIALS_MANAGER";
    private static final Logger logger = Logger.getLogger(WFSRequestProcessor.class);

    private static final String ACCESS_DENIED_PATH = "/workflow" + "/" + "unAuthorizedAccess.do";

    /**
     * Determine if this request is authorized and processable.
     *
     * @param request   The servlet request we are processing
     * @param response  The servlet response we are creating
     */
    public boolean processPreprocess(HttpServletRequest request,
                                        HttpServletResponse response) {

        setCharacterEncoding(request, response);
              
        String uri = request.getRequestURI();
        String url = uri;
        String query = request.getQueryString();
        if (query != null) {
            url += "?" + query;
        }
        
        logger.debug("url = " + url);
        
        // The comparison uses the URI plus any query string, so the access-denied path followed by
        // a query is checked like any other URL.
        if (url.equals(ACCESS_DENIED_PATH))
            return true;

        Principal principal = PrincipalFinder.current(request);
        // Returning false stops Struts from running the action; no response is written here in
        // this case.
        if (principal == null) {
            logger.warn("User is not logged in");
            return false;
        }
        
        com.sysavio.workflow.auth.Credentials credentials = (com.sysavio.workflow.auth.Credentials) request.getSession().getAttribute("credentials");
        
        // Once stored, the credentials are reused for the rest of the session, so changed rights
        // take effect only in a new session.
        if (credentials == null) {
            credentials = getCredentials(principal);
            request.getSession().setAttribute("credentials", credentials);
        }
        
        for (String path : credentials.getActions()) {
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

    /**
     * With no '?' in the allowed path, only the URI suffix counts. With one, the query must equal
     * the allowed query or start with it plus '&'. For "/list.do?type=a", the queries "type=a" and
     * "type=a&page=2" match, but "type=ab" does not.
     */
    private static boolean matchesAction(String uri, String query, String path) {
        int separator = path.indexOf('?');
        if (separator < 0) {
            return uri.endsWith(path);
        }
        String allowedQuery = path.substring(separator + 1);
        return uri.endsWith(path.substring(0, separator)) && query != null
                && (query.equals(allowedQuery) || query.startsWith(allowedQuery + "&"));
    }

    private com.sysavio.workflow.auth.Credentials getCredentials(Principal principal) {
        com.sysavio.workflow.auth.Credentials credentials = null;
        ICredentialsManager service = (ICredentialsManager) ServiceRegistry.getDefault().lookup(SERVICE_NAME);
        try {
            credentials = service.getCredentials(principal);
        } catch (CredentialException e) {
            // Empty sets match no action, so this user is redirected on every page except access
            // denied, and the empty credentials stay cached in the session.
            logger.warn("Exception while getting credentials", e);
            credentials = new com.sysavio.workflow.auth.Credentials(principal, new HashSet<>(), new HashSet<>(),
                    new HashSet<>());
        }
        return credentials;
    }  
    
    /**
     * Set character encoding to the one configured.
     * @see com.sysavio.workflow.web.util.CommonUtils#getCharacterEncoding()
     */
    private void setCharacterEncoding(HttpServletRequest request, 
    		HttpServletResponse response) {
    	try{
    		String encoding = CommonUtils.getCharacterEncoding();
    		request.setCharacterEncoding(encoding);
    		response.setContentType("text/html; charset="+ encoding);
    	} catch(Exception e) {
    		// On failure keep the encoding already set by the server and move on.
    		logger.warn("Failed to set character encoding to " +
    				"configured value, using default.", e);
    	}
    }
}
