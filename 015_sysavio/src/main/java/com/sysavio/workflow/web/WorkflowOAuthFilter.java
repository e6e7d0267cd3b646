/*
 * Requires an SSO OAuth2 login before a request reaches the rest of the chain, keeping the
 * authenticated principal in the HTTP session. init reads the provider settings from the filter
 * config, builds an AuthClient for token validation, and configures the CookieSender instance.
 * doFilter passes through non-HTTP requests, excluded paths, and logged-in logout requests. A
 * request without a session principal goes through doLogin: with no access_token parameter it is
 * redirected to the provider login page. A token that fails validation is also redirected. A valid
 * token has its principal and user name cached in the session, a cookie JSON sent, and the browser
 * redirected back to the original URL. Requests that already have a principal continue, wrapped so
 * that getUserPrincipal reads from the session.
 */
package com.sysavio.workflow.web;

import com.ericsson.neptune.configuration.settings.client.NeptuneServiceLocator;
import com.ericsson.neptune.configuration.settings.client.SSOPrincipal;
import com.ericsson.neptune.security.filter.OAuthAuthenticationFilter;
import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Principal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Implementation of this filter will handle authentication using SSO OAuth2
 * authentication.
 */
public class WorkflowOAuthFilter extends OAuthAuthenticationFilter
{

    // SSO specific parameters that need to be externalized
    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_ID = "neptune_sso_oauth2_client_id";

    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_SECRET = "neptune_sso_oauth2_client_secret";

    protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_PATH = "neptune_sso_oauth2_provider_path";

    protected static final String NEPTUNE_SSO_OAUTH2_VALIDATE_PATH = "neptune_sso_oauth2_validate_path";

    protected static final String NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE = "neptune_sso_oauth2_response_type";

    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN = "access_token";

    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO = "tokenInfo";

    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";

    private static final String DEFAULT_RESPONSE_TYPE = "code";

    private static final String SESSION_ATTRIBUTE_USER = "USER";

	private static final String EXCLUDE_URL_PATTERNS = "exclude_url_patterns";

    private static final String COMPONENT_NAME = "component_name";


    protected String providerHost;
    protected String providerPath;
    protected String excludeUrlPatterns;
    protected AuthClient providerClient;
	protected CookieSender cookieSender;
	
    /**
     * the neptune logger
     */
    private static final Logger LOGGER = new TitleWoContextLogger(
            Logger.getLogger(WorkflowOAuthFilter.class));

    public WorkflowOAuthFilter()
    {
        super();
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res,
            FilterChain filterChain) throws IOException, ServletException
    {
        SSOPrincipal nsp = null;

        // Non-HTTP traffic bypasses authentication entirely.
        if (!(req instanceof HttpServletRequest && res instanceof HttpServletResponse)) {
            filterChain.doFilter(req, res);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // getSession() creates a session if none exists, so the principal lookup below always has
        // a session to read.
        HttpSession session = request.getSession();

        Cookie[] cookies = request.getCookies();
        // This branch only logs; the second cookie's name is shown only when more than one cookie
        // is present.
        if (isLogoutRequested(request, response) && cookies != null && cookies.length > 1) {
            LOGGER.debug("Accepting logout request with the Cookie: " + cookies[1].getName());
        }

        LOGGER.debug("Workflow OAuth Filter interruping the request with url = "
                + request.getRequestURL());
       
        // Exclusion is checked before any session lookup, so excluded paths never trigger a login
        // redirect.
        if (isBypassUrl(request)) {
            filterChain.doFilter(req, res);
            return;
        }

        nsp = (SSOPrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);

        // A logged-in user's logout request goes downstream unwrapped, leaving the actual logout
        // handling to later filters or servlets.
        if (nsp != null && isLogoutRequested(request, response)) {
            filterChain.doFilter(req, res);
            return;
        }

        if (nsp == null) {
            // A true result means a redirect was already sent, so the chain must not run.
            if (doLogin(request, response, session, nsp)) {
                return;
            }
        } else if (!validateSSOPrincipalToContinue(nsp, request, response)) {
            return;
        }

        LOGGER.debug("Continuing with rest of the filters in the filter chain");
        filterChain.doFilter(new SSORequestWrapper(request), response);
    }

    /**
     * Initialize the filter.
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        // providerLoginUri, clientId, clientSecret, providerValidateUrl, responseType and
        // componentName are not declared in this class, so they come from the superclass.
        providerLoginUri = "/provider/oauth/authorize";
        clientId = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
        clientSecret = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
        providerHost = NeptuneServiceLocator.baseURL(false);
        providerPath = config.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_PATH);
        // The validate URL joins host and path with one slash. For host H and path "check", the
        // result is H + "/check".
        providerValidateUrl = providerHost + "/"
                + config.getInitParameter(NEPTUNE_SSO_OAUTH2_VALIDATE_PATH);
        responseType = config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
        // Without the response-type parameter, "code" is used.
        responseType = responseType == null ? DEFAULT_RESPONSE_TYPE : responseType;
        // This is a comma separated list that isBypassUrl turns into a regex on every request.
        excludeUrlPatterns = config.getInitParameter(EXCLUDE_URL_PATTERNS);
        providerClient = new AuthClient();
        providerClient.setValidateUrl(providerValidateUrl);
        componentName = config.getInitParameter(COMPONENT_NAME);

        cookieSender = CookieSender.getInstance();
        // The validate URL must be set on providerClient before it is handed to the CookieSender
        // here.
        cookieSender.configure(providerClient, providerHost, componentName);
    }

    /**
     * Checks whether the servlet path matches one of the comma separated exclude patterns.
     */
    private boolean isBypassUrl (HttpServletRequest request) {
    	String path = request.getServletPath();

    	// Replace comma with pipe
    	String pathsExclude = excludeUrlPatterns.replaceAll(",","|");
    	// Compile pattern from excludeUrlPatterns
    	Pattern pattern = Pattern.compile("[/]*(" + pathsExclude + ")");

    	// Commas become alternation and optional leading slashes are allowed. For "health,api/.*"
    	// the pattern is "[/]*(health|api/.*)". matches() requires the whole servlet path to
    	// match, so "/health" bypasses but "/healthz" does not.
    	Matcher matcher = pattern.matcher(path);
    	if (matcher.matches()) {
    		LOGGER.debug("Bypassing OAuth filter for " + request.getRequestURL());
    		return true;
    	}
    	return false;
    }


    /**
     * Method that deals with Authorization Flow.
     * 
     * @param request
     * @param response
     * @param session
     * @param nsp
     * @return true if the response has been handled by a redirect, false otherwise
     * @throws ServletException
     * @throws IOException
     */
    private boolean doLogin (HttpServletRequest request,
                             HttpServletResponse response,
                             HttpSession session,
                             SSOPrincipal nsp) throws IOException, ServletException {
        String loginToken = null;
        // The token is taken from the request parameter "access_token".
        loginToken = getParameterFromRequest(request, NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN);

        if (loginToken == null) {
            LOGGER.debug("User information not found in session or in request, user is not logged in yet, redirecting to provider login page");
            redirectUserToProviderLogin(request, response);
            return true;
        }
        LOGGER.debug("Token found in request parameters");
        if (!validateTokenWithWorkflowProvider(request, response, loginToken)) {
            redirectUserToProviderLogin(request, response);
            return true;
        }

        LOGGER.debug("Login succeeded at the provider, caching user info");
        // This relies on the validation step having stored a TokenInfo under the "tokenInfo"
        // request attribute.
        TokenInfo tokenInfoValid = (TokenInfo) request.getAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO);

        // The incoming nsp argument is replaced here; its passed value is never read.
        nsp = cacheSSOPrincipal(tokenInfoValid, request, session, loginToken);
        setSSOUserToWorkflow(session, nsp.getName());

        // This runs after the principal and user name are in the session.
        cookieSender.sendCookieJsonToNeptune(request);
        
        // redirectUserToOriginalUrl always returns true, so a successful login ends in a redirect
        // rather than continuing the chain. The follow-up request then finds the principal in the
        // session.
        if (redirectUserToOriginalUrl(request, response)) {
            return true;
        }
        return false;
    }

    private String getParameterFromRequest (HttpServletRequest request, String paramName) {
        return (String) request.getParameter(paramName);
    }

    /**
     * Redirects the user to the provider login page, containing the original URL requested.
     * 
     * @param request
     * @param response
     */
    private void redirectUserToProviderLogin (HttpServletRequest request, HttpServletResponse response) throws IOException {
        // buildProviderLoginUrl is inherited and builds the login URL from the current request.
        String redirectionUrl = buildProviderLoginUrl(request);
        response.sendRedirect(redirectionUrl);
    }

    private boolean validateTokenWithWorkflowProvider (ServletRequest request,
                                                       ServletResponse response,
                                                       String loginToken) throws ServletException, MalformedURLException {
        // Token validation is delegated entirely to the AuthClient configured in init.
        return providerClient.validateToken(request, response, loginToken);
    }

    private boolean validateSSOPrincipalToContinue (SSOPrincipal nsp, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (nsp == null) {
            redirectUserToProviderLogin(request, response);
            return false;
        }
		return true;
    }

    private SSOPrincipal cacheSSOPrincipal (TokenInfo tokenInfo, ServletRequest request, HttpSession session, String loginToken) {
        // The session principal pairs the token's user name with the raw access token.
        SSOPrincipal nsp = new SSOPrincipal(tokenInfo.getUser_name(), loginToken);
        session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, nsp);
        return nsp;
    }

    private boolean redirectUserToOriginalUrl (HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getRequestURL omits the query string, so the query is appended to keep the original
        // parameters.
        String redirectionURL = request.getRequestURL().toString();
        String query = request.getQueryString();

        if (query != null) {
            redirectionURL += "?" + query;
        }

        LOGGER.debug("Redirecting user to Original Requested URL  " + redirectionURL);
        response.sendRedirect(redirectionURL);
        return true;
    }

    /**
     * Checks for logout request in incoming http request. 
     * It checks for the http parameter, "logoutsrc=logoutbutton"
     * 
     * @param request: HTTP Request.
     * @param response: HTTP Response.
     * 
     * @return boolean -- true if logout is requested, false otherwise.
     */
    private boolean isLogoutRequested(HttpServletRequest request, HttpServletResponse response) {
        boolean isLogout = false;
        String paramVal = request.getParameter("logoutsrc");     
        // The comparison ignores case, and a missing parameter compares false.
        isLogout = "logoutbutton".equalsIgnoreCase(paramVal);
        return isLogout;
    }

    /**
     * Internal class use for getting the Principal from the session object.
     */
    class SSORequestWrapper extends HttpServletRequestWrapper
    {
        SSORequestWrapper(HttpServletRequest request)
        {
            super(request);
        }

        @Override
        public Principal getUserPrincipal()
        {
            // The principal is read from the session on each call, so it reflects the current
            // session attribute rather than the one present when the wrapper was built.
            SSOPrincipal principal = (SSOPrincipal) getSession()
                    .getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
            // Each call returns a new SSOPrincipal built from the cached name and OAuth token.
            return new SSOPrincipal(principal.getName(),
                    principal.getOAuthToken());
        }

    }

    /*Setting the User attribute into the session*/
    private void setSSOUserToWorkflow (HttpSession session, String userName) {
       // Stores the plain user name under "USER", separate from the SSOPrincipal kept under its
       // own key.
       session.setAttribute(SESSION_ATTRIBUTE_USER, userName);
    }


}
