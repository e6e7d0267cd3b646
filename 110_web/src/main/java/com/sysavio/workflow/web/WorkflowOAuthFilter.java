/*
 * Guards servlet requests with OAuth single sign-on: each HTTP request whose servlet path is not
 * excluded and that is not a logout must carry an access token as a request parameter or have one
 * cached in the session principal. init must run first, because it reads the filter parameters,
 * compiles the exclusion pattern and configures the auth client, cookie sender and provider
 * client. doFilter calls doLogin, which finds the token, validates it, refreshes it when expired
 * and caches the principal and user name in the session. A missing or invalid token ends in a
 * redirect to the provider login page. Requests that pass go on wrapped, so that getUserPrincipal
 * returns the session's SSO principal.
 */
package com.sysavio.workflow.web;

import com.ericsson.neptune.configuration.settings.client.NeptuneServiceLocator;
import com.ericsson.neptune.configuration.settings.client.SSOPrincipal;
import com.ericsson.neptune.security.authprovider.AuthProviderClient;
import com.ericsson.neptune.security.authprovider.TokenInfo;
import com.ericsson.neptune.security.filter.OAuthAuthenticationFilter;
import com.ericsson.neptune.security.util.JwtTokenValidator;
import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.IOException;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WorkflowOAuthFilter extends OAuthAuthenticationFilter {

	/**
	 * Names of filter init parameters read in init, not the values themselves.
	 */
	protected static final String  NEPTUNE_SSO_OAUTH2_CLIENT_ID        =
	        "neptune_sso_oauth2_client_id";
	protected static final String  NEPTUNE_SSO_OAUTH2_CLIENT_SECRET    =
	        "neptune_sso_oauth2_client_secret";
	protected static final String  NEPTUNE_SSO_OAUTH2_PROVIDER_PATH    =
	        "neptune_sso_oauth2_provider_path";
	protected static final String  NEPTUNE_SSO_OAUTH2_REFRESH_TOKEN_PATH    =
	        "neptune_sso_oauth2_provider_refreshtoken_path";
	protected static final String  NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE    =
	        "neptune_sso_oauth2_response_type";

	/**
	 * Request parameter name under which the provider hands back the access token after login.
	 */
	private static final String    NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN   = "access_token";
	/**
	 * Session attribute key for the cached SSOPrincipal, shared by getToken, cacheSSOPrincipal,
	 * logoutUser and SSORequestWrapper.
	 */
	private static final String    NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL    = "neptune_sso_oauth2_principal";
	private static final String    DEFAULT_RESPONSE_TYPE                   = "code";
	/**
	 * Session attribute that holds only the plain user name, alongside the principal.
	 */
	private static final String    SESSION_ATTRIBUTE_USER					= "USER";
	private static final String    EXCLUDE_URL_PATTERNS					= "exclude_url_patterns";
    private static final String    COMPONENT_NAME							= "component_name";

	protected String         providerHost;
	protected String         providerPath;
	protected String         excludeUrlPatterns;
	
	protected AuthClient     authClient;
	protected CookieSender   cookieSender;
	
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkflowOAuthFilter.class));
    /**
     * Compiled once in init from excludeUrlPatterns and then only read by isBypassUrl on every
     * request.
     */
    private Pattern          pattern;

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
            throws IOException, ServletException {
        if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            HttpSession session = request.getSession();

			// A logout request only logs the name of its second cookie here, when there are at
			// least two cookies; the check below then lets it through without login.
			if (isLogoutRequested(request)) {
				Cookie[] cookies = request.getCookies();
				if (cookies != null && cookies.length > 1) {
					LOGGER.debug("Accepting logout request with the Cookie: "+cookies[1].getName());
				}
			}
			// execute login if not an open uri
			if (!isBypassUrl(request) && !isLogoutRequested(request)) {
				try {
					// doLogin returns true when it has already answered with a redirect, so the
					// chain must stop here or the redirected response would also be processed.
					if (doLogin(request, response, session)) {
						return;
					}
					
				} catch (Exception e) {
					LOGGER.error("An exception ocurred while trying to execute the filter "
	                    + this.getClass().getName(), e);
				    // Rethrown after logging so the container still sees the failure; the try body
				    // only throws IOException or unchecked exceptions, so the method's throws
				    // clause still holds.
				    throw e;					
				}
				LOGGER.debug("Continuing with rest of the filters in the filter chain");
				//using SSO Wrapper to decorate the getUserPrincipal method
				filterChain.doFilter(new SSORequestWrapper(request), response);
				return;
			}
			else {
				LOGGER.debug( "is isBypassUrl " );
				filterChain.doFilter(req, res);
				return;
			}

		}
		// continue
		filterChain.doFilter(req, res);
	}

    @Override
    public void init(FilterConfig config) throws ServletException {
        // Fields assigned here but not declared in this class come from the superclass.
        providerLoginUri = "/provider/oauth/authorize";
        clientId = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
        clientSecret = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
        providerHost = NeptuneServiceLocator.baseURL(false);
		providerPath = config.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_PATH);
		responseType = config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
		// Falls back to the "code" response type when the parameter is absent.
		responseType = (responseType == null) ? DEFAULT_RESPONSE_TYPE : responseType;
		excludeUrlPatterns = config.getInitParameter(EXCLUDE_URL_PATTERNS);
		// Requires the exclude_url_patterns parameter to be set, since buildExcludeUrlPatterns
		// calls replace on it.
		buildExcludeUrlPatterns();
	    authClient = new AuthClient();
	    componentName = config.getInitParameter(COMPONENT_NAME);
	    cookieSender = CookieSender.getInstance();
	    // Must follow the creation of authClient and the reading of componentName, because
	    // configure receives both.
	    cookieSender.configure(authClient, providerHost , componentName );
	    providerClient = new AuthProviderClient();
		// The refresh URL is the host, a slash, then the configured path, so host H and path
		// "oauth/token" give "H/oauth/token".
		providerRefreshTokenUrl   =  providerHost + "/"
	        	+ config.getInitParameter(NEPTUNE_SSO_OAUTH2_REFRESH_TOKEN_PATH); 
	}

	private void buildExcludeUrlPatterns() {
        // Turns a comma list into a regex alternation: "health,login/.*" becomes
        // "[/]*(health|login/.*)", which allows any number of leading slashes.
        String pathsExclude = excludeUrlPatterns.replace(',', '|');
        pattern = Pattern.compile("[/]*(" + pathsExclude + ")");
    }

	private boolean isBypassUrl(HttpServletRequest request) {
		final String path = request.getServletPath();

		Matcher matcher = pattern.matcher(path);
		
		// matches() needs the whole servlet path to match, so "/health" bypasses with the example
		// pattern but "/healthz" does not.
		if (matcher.matches()) {			
			LOGGER.debug("Bypassing OAuth filter for " + request.getRequestURL());
			return true;
		}
		return false;
	}

	private boolean doLogin(HttpServletRequest request, HttpServletResponse response,
            HttpSession session) throws IOException {
		String loginToken = null;
		// get access_token from request parameters or from SSOPrincipal object
		loginToken = getParameterFromRequest(request, NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN);
		
		LOGGER.debug("loginToken present: " + StringUtils.isNotBlank(loginToken));
		// A token from the request takes precedence over one cached in the session.
		String token = getToken(loginToken, session);
        if (StringUtils.isBlank(token)) {
            LOGGER.debug("User information not found in session or in request, "
                    + "user is not logged in yet, redirecting to provider login page");
            redirectToProviderLogin(request, response);
            return true;
        } else {
        	LOGGER.debug("Token found in request parameters");
        	// Validate token
        	TokenInfo tokenInfo = validateToken(token);
        	// Inverted because isTokenValid returns true when the request may continue, while
        	// doLogin returns true when a redirect was sent.
        	return !isTokenValid(request, response, session, tokenInfo, token, loginToken);
        }
    }
	
	public boolean isTokenValid(HttpServletRequest request, HttpServletResponse response,
            HttpSession session, TokenInfo tokenInfo, String token, String loginToken)
            throws IOException {
	    // Expiry is checked before validity, so an expired token always goes through a refresh
	    // attempt instead of straight to the login redirect.
	    if (tokenInfo.isExpired()) {
	        return refreshToken(request, response, session, token);
	    } else if (tokenInfo.isValid()) {
	     // cache information in the session and sent JSON to Neptune
            if (StringUtils.isNotBlank(loginToken)) {
                cacheToken(tokenInfo, token, request, session);
            }
            LOGGER.debug("token isValid ");
            return true;
	    } else {
	        LOGGER.debug("Invailed token");
            redirectToProviderLogin(request, response);
            return false;
	    }
	}

	public String getToken(String loginToken, HttpSession session) {
	    String token = null;
        SSOPrincipal nsp = null;
        nsp = (SSOPrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        // A blank request parameter counts as absent, so the session principal is used instead;
        // with neither, null is returned.
        if (StringUtils.isNotBlank(loginToken)) {
            //token is passed to the client as request parameters
            token = loginToken;
        } else {
            // get access_token from SSOPrincipal object cached as session variable
            if (nsp != null) {
                token = nsp.getOAuthToken();
                LOGGER.debug("getOAuthToken from session principal");
            }
        }
        return token;
    }
	
	public boolean refreshToken(HttpServletRequest request, HttpServletResponse response,
            HttpSession session, String token) throws IOException {
	    LOGGER.debug("Try to refresh token");
	    // if token is expired, refresh token
        TokenInfo tokenInfo = providerClient.refreshTokenWithProvider(request, response, token, 
                providerRefreshTokenUrl);
        LOGGER.debug("refreshToken: "+tokenInfo);
        // A failed refresh logs the user out with a redirect and returns false, which makes
        // doLogin stop the chain.
        if (!tokenInfo.isValid()) {
            //send user logout as its token needs to be refreshed
            logoutUser(request, response);
            return false;
        }
    
        // The newly issued access token replaces the expired one in the session principal.
        cacheToken(tokenInfo, tokenInfo.getAccessToken(), request, session);
	    return true;
	}

	/**
	 * Forces the current user to log out
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
    private void logoutUser(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

    	logger.debug("Going to log out user from provider");
		// getSession(false) avoids creating a session only to clear it.
		HttpSession session = request.getSession(false);
		if (session==null) {
			//No session exists, nothing to do
			return;
		}
		//remove the cached principal from the user session
		session.removeAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
    	// sending redirect to the logout url
		response.sendRedirect(buildLogoutUrl(request));
	}
	
	public void cacheToken(TokenInfo tokenInfo, String loginToken, HttpServletRequest request,
            HttpSession session) {
        LOGGER.debug("Login succeeded at the provider, caching user info");
        // Stores the principal first, so its name can be copied into the USER attribute before the
        // cookie JSON is sent.
        SSOPrincipal nsp = cacheSSOPrincipal(tokenInfo, session, loginToken);
        setSSOUserToWorkflow(session, nsp.getName());
        cookieSender.sendCookieJsonToNeptune(request);
    }
	
	private String getParameterFromRequest(HttpServletRequest request, String paramName) {
	    return request.getParameter(paramName);
    }

    protected TokenInfo validateToken(String token) {
        LOGGER.debug("validateToken");
        return new JwtTokenValidator().validateToken(token);
    }
	
	private void redirectToProviderLogin(HttpServletRequest request, HttpServletResponse response)
	        throws IOException {
        String redirectionUrl = buildProviderLoginUrl(request);
        response.sendRedirect(redirectionUrl);
    }
	
	private SSOPrincipal cacheSSOPrincipal(TokenInfo tokenInfo, HttpSession session,
			String loginToken) {
      
        // The principal pairs the token's user name with the token string passed in by the caller.
        SSOPrincipal nsp = new SSOPrincipal(tokenInfo.getUser_name(), loginToken);
        session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, nsp);
        return nsp;
    }
    
	private void setSSOUserToWorkflow(HttpSession session, String userName) {
	    session.setAttribute(SESSION_ATTRIBUTE_USER, userName);
	}

	
	class SSORequestWrapper extends HttpServletRequestWrapper {
		SSORequestWrapper(HttpServletRequest request) {
			super(request);
		}

		@Override
		public Principal getUserPrincipal() {
			// Reads the principal cached by cacheSSOPrincipal and returns a new SSOPrincipal built
			// from its name and token instead of the stored instance.
			SSOPrincipal ptp = (SSOPrincipal) getSession().getAttribute(
					NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
			return new SSOPrincipal(ptp.getName(), ptp.getOAuthToken());
		}
	}

}
