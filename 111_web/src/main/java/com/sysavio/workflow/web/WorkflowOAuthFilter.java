/*
 * Guards requests behind an OAuth login held in the HTTP session. doFilter passes non-HTTP
 * requests, logout requests and servlet paths matching the configured exclude list straight down
 * the chain. Otherwise it looks up a principal cached in the session, and if one is found it
 * forwards the request wrapped so getUserPrincipal reads from that session. Without one, doLogin
 * validates an access_token request parameter, re-validates once if a provider refresh succeeds,
 * caches the principal and user name in the session, and redirects back to the requested URL. init
 * must run first, because it compiles the exclude pattern and builds the clients that doFilter
 * relies on.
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

import org.apache.log4j.Logger;

public class WorkflowOAuthFilter extends OAuthAuthenticationFilter
{
	protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_ID = "neptune_sso_oauth2_client_id";
	protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_SECRET = "neptune_sso_oauth2_client_secret";
	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_PATH = "neptune_sso_oauth2_provider_path";
	protected static final String NEPTUNE_SSO_OAUTH2_VALIDATE_PATH = "neptune_sso_oauth2_validate_path";
	protected static final String NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE = "neptune_sso_oauth2_response_type";
	private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN = "access_token";
	
	private static final String NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO = "tokenInfo";
	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
	
	private static final String DEFAULT_RESPONSE_TYPE ="code";
	private static final String SESSION_ATTRIBUTE_USER = "USER";
	private static final String EXCLUDE_URL_PATTERNS = "exclude_url_patterns";
	private static final String COMPONENT_NAME = "component_name";
	/**
	 * doLogin treats an invalid token carrying this error code as expired and attempts a refresh
	 * with the provider before giving up.
	 */
	private static final int ERROR_CODE_EXPIRED_TOKEN = 2;

	
	protected String providerHost;
	protected String providerPath;
	protected String excludeUrlPatterns;
	protected AuthClient authClient; 
	protected CookieSender cookieSender;
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkflowOAuthFilter.class));
	/**
	 * Compiled in init from excludeUrlPatterns; isBypassUrl dereferences it on every filtered HTTP
	 * request.
	 */
	private Pattern pattern ; 

	/**
	 * Passed down the chain only when doFilter has already found a principal in the session.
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
			// Reads the attribute stored by cacheSSOPrincipal and returns a new SSOPrincipal built
			// from its name and OAuth token.
			SSOPrincipal principal = (SSOPrincipal) getSession().getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);

			return new SSOPrincipal(principal.getName(), principal.getOAuthToken());
		}

	}
	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain filterChain) throws IOException, ServletException
	{
		SSOPrincipal nsp =null ;

		if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
			HttpServletRequest request =  (HttpServletRequest) req ;
			HttpServletResponse response =  (HttpServletResponse) res ;

			// getSession() creates a session when none exists, so every HTTP request reaching this
			// point has one to hold the principal.
			HttpSession session = request.getSession();
			// For a logout, this only logs the name of the second cookie; the request is then let
			// through unauthenticated by the branch below.
			if(isLogoutRequested(request)) {
				Cookie[] cookies = request.getCookies();
				if (cookies != null && cookies.length > 1) {
					LOGGER.debug("Accepting logout request with the Cookie: "+cookies[1].getName());
				}
			}
			
			if( (isBypassUrl(request)) || (isLogoutRequested(request))) {
				LOGGER.debug("is isBypassUrl ");
				filterChain.doFilter(req, res);
			} else {
				// A principal here means an earlier doLogin in this session validated a token and
				// cached it.
				nsp = (SSOPrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
				if( nsp == null)
                {
					// Every normal return from doLogin ends in a redirect, so the chain is not
					// invoked; the redirected request comes back and finds the cached principal.
					doLogin(request, response, session);
				} else {
					LOGGER.debug("Continuing with rest of the filters in the filter chain");
					filterChain.doFilter(new SSORequestWrapper(request), response);
					return ;
				}
			}
		} else {
			filterChain.doFilter(req, res);
			return ;
		}


	}

	@Override
	public void init(FilterConfig config) throws ServletException
	{
		 // The login path is fixed here rather than read from the filter configuration.
		 this.providerLoginUri = "/provider/oauth/authorize";
		 this.clientId = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
		 this.clientSecret = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
		 this.providerHost = NeptuneServiceLocator.baseURL(false);
		 this.providerPath = config.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_PATH);
		 this.responseType = config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
		 // If no response type is configured, the value falls back to "code".
		 this.responseType  =  this.responseType  == null ?  DEFAULT_RESPONSE_TYPE : this.responseType ; 
		 this.excludeUrlPatterns = config.getInitParameter(EXCLUDE_URL_PATTERNS);
		 // The exclude_url_patterns init parameter must be present, since buildExcludeUrlPatterns
		 // calls replace on it.
		 buildExcludeUrlPatterns();
		 this.authClient = new AuthClient();
		 this.componentName=config.getInitParameter(COMPONENT_NAME);
		 this.cookieSender = CookieSender.getInstance();
		 this.cookieSender.configure(authClient, providerHost, componentName);
		 this.providerClient = new AuthProviderClient();

	}
	
	private void buildExcludeUrlPatterns()
	{
		// Commas become regex alternation, so "health,status" compiles to "[/]*(health|status)".
		// Each entry is used as a raw regex, so characters such as "." keep their regex meaning.
		String pathsExclude = excludeUrlPatterns.replace(',', '|');
		pattern = Pattern.compile("[/]*("+pathsExclude+")");
	}
	
	
	private boolean isBypassUrl(HttpServletRequest request)
	{
		String path = request.getServletPath();
		Matcher matcher = pattern.matcher(path);
		// matches() must cover the whole servlet path, so with the example pattern "/health" and
		// "//status" bypass, but "/health/x" does not.
		if (matcher.matches()) {
			logger.debug("Bypassing OAuth filter for "+request.getRequestURL());
			return true;
		} else {
			return false;
		}
	}	
	
	private void doLogin(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException
	{
		String loginToken =null ;
		 loginToken = getParameterFromRequest(request, NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN);

		if (loginToken == null ) {
			logger.debug("User information not found in session or in request, user is not logged in yet, redirecting to provider login page");

			redirectToProviderLogin(request,response);
			return ;
		} else {
			//user has logged in; process her
			logger.debug("Token found in request parameters");
			// Validation of the raw token is done by validateToken, which a subclass can override.
			TokenInfo tokenInfo =  validateToken(loginToken);
			
			if( !tokenInfo.isValid() ) {
				if(ERROR_CODE_EXPIRED_TOKEN == tokenInfo.getError_code().intValue() ) {
					if(refreshTokenWithProvider(request, response, loginToken)) {
						// After a successful refresh, the token is read again from the same
						// access_token parameter and validated a second time.
						loginToken = getParameterFromRequest(request, NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN);
						LOGGER.debug("refreshTokenWithProvider Token");
						tokenInfo =  validateToken(loginToken);
					} 
				}
				// Reached both for errors other than expiry and for an expired token whose refresh
				// failed or still did not validate.
				if( !tokenInfo.isValid() )
				{
					LOGGER.debug("Invailed token");
					redirectToProviderLogin(request,response);
					return  ;
				}
			}
			// Exposes the validation result to later code handling this same request.
			request.setAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO, tokenInfo);
			logger.debug("Login succeeded at the provider, caching user info");
			SSOPrincipal nsp =  cacheSSOPrincipal(tokenInfo, session, loginToken);
			setSSOUserToWorkflow (session,nsp.getName());
			cookieSender.sendCookieJsonToNeptune(request);
			// The redirect keeps the original query string, and on that next request the cached
			// principal sends it straight down the chain.
			redirectToOriginalUrl(request, response);
		}	
		
	}


	private String getParameterFromRequest(HttpServletRequest request,  String paramName)
	{
		return request.getParameter(paramName);
	}
	
	
	protected TokenInfo validateToken(String token)
	{
		logger.debug("validateToken");
		// A new JwtTokenValidator is created on each call.
		return new JwtTokenValidator().validateToken(token);
	}
	

	/**
	 * Redirects the user to the provider's login page URL.
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void redirectToProviderLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String redirectionUrl = buildProviderLoginUrl(request);
		response.sendRedirect(redirectionUrl);
	}

	
	private SSOPrincipal cacheSSOPrincipal(TokenInfo tokenInfo, HttpSession session, String loginToken)
	{
		// Pairs the user name reported by validation with the raw token, which SSORequestWrapper
		// later copies back out.
		SSOPrincipal nsp = new SSOPrincipal(tokenInfo.getUser_name(),loginToken);
		session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, nsp);
		return nsp ;
	}
	
    /**
     * Redirects user to the original URL that they were trying to access,
     * including its query string. It is called after the user has logged in.
     * @param request
     * @param response
     * @return true
     */
	private boolean redirectToOriginalUrl(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String redirectionURL = request.getRequestURL().toString();  
		String query = request.getQueryString();
		if(query!=null)
		{
			redirectionURL += "?"+query;
		}
		logger.debug("Redirecting user to Original Requested URL  "+redirectionURL);
		response.sendRedirect(redirectionURL);
		return true;
	}
	

	private void setSSOUserToWorkflow (HttpSession session, String userName)
	{
		// Stores the plain user name under "USER", separate from the principal attribute that
		// doFilter checks.
		session.setAttribute(SESSION_ATTRIBUTE_USER, userName);
	}											
	
	
	
}
