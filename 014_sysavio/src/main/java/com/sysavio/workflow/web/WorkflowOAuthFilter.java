package com.sysavio.workflow.web;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.sysavio.workflow.web.neptune.NeptuneClient;
import com.sysavio.workflow.web.neptune.ServiceLocator;
import com.sysavio.workflow.web.security.SSOPrincipal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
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

public class WorkflowOAuthFilter implements Filter {

	protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_ID = "neptune_sso_oauth2_client_id";

	protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_SECRET = "neptune_sso_oauth2_client_secret";

	protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_PATH = "neptune_sso_oauth2_provider_path";

	protected static final String NEPTUNE_SSO_OAUTH2_VALIDATE_PATH = "neptune_sso_oauth2_validate_path";

	protected static final String NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE = "neptune_sso_oauth2_response_type";

	/**
	 * A key to obtain the token information from the request parameter
	 */
	private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN = "access_token";

	/**
	 * A key to obtain the token information from the request
	 */
	private static final String NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO = "tokenInfo";


	/**
	 * A key to obtain the session attribute in the form of a SSOPrincipal from the session.
	 */
	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";	

	/**
	 * A key to obtain, from the session, the user with its roles that the REST services read from the request.
	 */
	private static final String NEPTUNE_PRINCIPAL_WITH_ROLES = "neptune_sso_oauth2_principal_roles";

	/**
	 * A default response type of token
	 */
	private static final String DEFAULT_RESPONSE_TYPE = "token";

	private static final String SESSION_ATTRIBUTE_USER = "USER";

	private static final String EXCLUDE_URL_PATTERNS = "exclude_url_patterns";
	
	/**
	 * Name of the component requiring Oauth filter
	 */
	private static final String COMPONENT_NAME = "component_name";

	/**
	 * HTTP parameters
	 */
	private static final String URL_PARAM_CLIENT_ID = "client_id";

	private static final String URL_PARAM_CLIENT_SECRET = "client_secret";

	private static final String URL_PARAM_REDIRECT_URL = "redirect_uri";

	private static final String URL_PARAM_RESPONSE_TYPE = "response_type";

	private static final String URL_PARAM_SCOPE = "scope";

	private static final String URL_PARAM_STATE = "state";

	private static final String HTTPS = "https";

	private static final String PORT_HTTPS = "8443";

	private static final String PORT_HTTP = "8080";

	protected String clientId;

	protected String clientSecret;

	protected String providerHost;

	protected String providerPath;

	protected String providerValidateUrl;

	protected String responseType;

	protected String excludeUrlPatterns;

	protected AuthClient providerClient;

	protected CookieSender cookieSender;

	protected String componentName;

	private static final Logger LOGGER = Logger.getLogger(WorkflowOAuthFilter.class);

	@Override
    public void destroy() {
    }
	
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
    	
        if(req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
        	SSOPrincipal nsp = null;
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;            
            HttpSession session = request.getSession();
	        if(isLogoutRequested(request, response)) {
	        	Cookie[] cookies = request.getCookies();
	        	if (cookies != null && cookies.length > 1) {
	        		LOGGER.debug("Accepting logout request with the Cookie: " + cookies[1].getName());
	        	}
	        }
            //retrieve the requested URL and check in exclude list
            LOGGER.debug("Workflow OAuth Filter interruping the request with url = " + request.getRequestURL());
            if(isBypassUrl(request) || (isLogoutRequested(request, response)
            		&& session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL) != null)) {
            	filterChain.doFilter(req, res);
            	return;
            }
          
            if(session != null) {
            	nsp = (SSOPrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);

            	if (nsp == null) {
            		if(doLogin(request, response, session, nsp)) return;
            	}  else if( ! validateSSOPrincipalToContinue(nsp, request, response) ) {
            		return;
            	}
            }

            LOGGER.debug("Continuing with rest of the filters in the filter chain");
            request.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, session.getAttribute(NEPTUNE_PRINCIPAL_WITH_ROLES));
            
            filterChain.doFilter(new SSORequestWrapper(request), response);
        } else {
            filterChain.doFilter(req, res);
        }
    }

    /**
     *  Initialize all filter level variables from the init params.
     *  @param config
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
    	
    	clientId = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
    	clientSecret = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
    	providerHost = ServiceLocator.baseURL(false);
    	providerPath = config.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_PATH);
    	providerValidateUrl = providerHost + "/" + config.getInitParameter(NEPTUNE_SSO_OAUTH2_VALIDATE_PATH);
    	responseType = config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
    	responseType = responseType == null ? DEFAULT_RESPONSE_TYPE : responseType;
    	excludeUrlPatterns = config.getInitParameter(EXCLUDE_URL_PATTERNS);
    	providerClient = new AuthClient();
    	providerClient.setValidateUrl(providerValidateUrl);
    	componentName = config.getInitParameter(COMPONENT_NAME);
    	cookieSender = CookieSender.getInstance();
    	cookieSender.configure(providerClient, providerHost, componentName);
     }

    /**
     * Determine whether the the filter should be bypassed for the URL being requested
     * @param request
     * @return
     */
    private boolean isBypassUrl(HttpServletRequest request) {

    	String path = request.getServletPath();
		String pathsExclude = excludeUrlPatterns.replaceAll(",", "|");
		Pattern pattern = Pattern.compile("[/]*(" + pathsExclude + ")");
		Matcher matcher = pattern.matcher(path);
		if(matcher.matches()) {
			LOGGER.debug("Bypassing OAuth filter for " + request.getRequestURL());
	    	return true;
		}
		return false;
	}

    /**
     * Do the login, first checking to see if a call back with token is received otherwise 
     * redirect the user to provider login screen.
     * 
     * @param request
     * @param response
     * @param session
     * @param nsp
     * @throws ServletException 
     * @throws IOException 
     */
	private boolean doLogin(HttpServletRequest request, HttpServletResponse response, HttpSession session, SSOPrincipal nsp) throws IOException, ServletException{
		
		boolean redirectionDone = false;
		
		//check if a call back with token is received
		String loginToken = null;
		loginToken = getParameterFromRequest(request, NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN);
		if (loginToken == null) {
			//do the redirection
			LOGGER.debug("User information not found in session or in request, user is not logged in yet, redirecting to provider login page");
			redirectUserToProviderLogin(request,response);
			
			redirectionDone = true;
		} else {
			LOGGER.debug("Token found in request parameters");
			//Validate the token with the provider's token info endpoint
			if (!validateTokenWithProvider(request, response, loginToken)) {
				redirectUserToProviderLogin(request, response);
				redirectionDone = true;
			} else {
				//parsing JSON to get user and token info
				LOGGER.debug("Login succeeded at the provider, caching user info");
				TokenInfo tokenInfoValid = (TokenInfo) request.getAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO);
				nsp = cacheSSOPrincipal(tokenInfoValid, request, session, loginToken);
				cacheNeptunePrincipal(session, nsp);
				setSSOUserToWorkflow(session, nsp.getName());
				
				cookieSender.sendCookieJsonToNeptune(request);
				
				//Do the re-direction to the original requested URL
				if(redirectUserToOriginalUrl(request, response)) {
				    redirectionDone = true;
                }
			}
		}
        return (redirectionDone ? true : false);
	}
	
	/**
	 * @param request
	 * @param paramName
	 * @return
	 */
	private String getParameterFromRequest(HttpServletRequest request, String paramName) {
		return request.getParameter(paramName);
	}

	/**
     * Determine whether the logout operation was invoked in the current URL being fired
	 * @param request
	 * @param response
	 * @return
	 */
	private boolean isLogoutRequested(HttpServletRequest request,
			HttpServletResponse response) {
		String paramVal = request.getParameter("logoutsrc");
		return ("logoutbutton".equalsIgnoreCase(paramVal));
	}

	/**
	 * Sends the user to Neptune Auth login page in order to perform a login and Single Signout
	 * @param request
	 * @param response
	 * @throws IOException 
	 */
	private void redirectUserToProviderLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String redirectionUrl = buildProviderLoginUrl(request);
		response.sendRedirect(redirectionUrl);
	}

	/**
	 * Builds a redirect URL based on the request URL that redirects the user through the provider authorization endpoint.
	 * @param request
	 * @return
     * @throws UnsupportedEncodingException 
	 */
	private String buildProviderLoginUrl(HttpServletRequest request) throws UnsupportedEncodingException, MalformedURLException {
		String originalRequestUrl = request.getRequestURL().toString();
		String query = request.getQueryString();
		if (query != null) {
			originalRequestUrl = originalRequestUrl + "?" + query;
		}
		LOGGER.debug("Original Requested Url = " + originalRequestUrl);
		
		StringBuilder loginUrl = new StringBuilder();
		String protocol = request.getScheme().toLowerCase();
		String host = request.getServerName();
		
		//check if https is used, use https port if so
		if (protocol.equals(HTTPS)) {
			loginUrl.append(protocol).append("://").append(host).append(":").append(PORT_HTTPS).append("/");
		} else {
			loginUrl.append(protocol).append("://").append(host).append(":").append(PORT_HTTP).append("/");
		}
		
		loginUrl.append(providerPath)
		.append("?")
		.append(URL_PARAM_CLIENT_ID).append("=").append(URLEncoder.encode(clientId, "UTF-8"));
		
		loginUrl.append("&")
		.append(URL_PARAM_REDIRECT_URL).append("=").append(URLEncoder.encode(originalRequestUrl,"UTF-8"))
		.append("&")
		.append(URL_PARAM_RESPONSE_TYPE).append("=").append(responseType)
		.append("&")
		.append(URL_PARAM_SCOPE).append("=read+write")
		.append("&")
		.append(URL_PARAM_STATE).append("=").append(URLEncoder.encode(Double.toString(Math.random()), "UTF-8"));
		
		return loginUrl.toString();
	}

	/**
	 * Validate the token recieved from the request back with provider.
	 * @param request
	 * @param loginToken
	 * @return
	 * @throws ServletException 
	 * @throws MalformedURLException 
	 */
	private boolean validateTokenWithProvider(ServletRequest request, ServletResponse response, String loginToken) throws ServletException, MalformedURLException {
		return providerClient.validateToken(request, response, loginToken);
	}

	
	/**
	 * 
	 * @param nsp
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	private boolean validateSSOPrincipalToContinue(SSOPrincipal nsp, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (nsp == null) {
			redirectUserToProviderLogin(request, response);
			return false;
		}
		return true;
	}
	
	/**
	 * Stores the SSO Principal to the session
	 * @param tokenInfo
	 * @param request
	 * @param session
	 * @param loginToken
	 * @return
	 */
	private SSOPrincipal cacheSSOPrincipal(TokenInfo tokenInfo, ServletRequest request, HttpSession session, String loginToken) {
		SSOPrincipal nsp = new SSOPrincipal(tokenInfo.getUser_name(), loginToken);
		session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, nsp);
		return nsp;
	}
	

	/**
	 * Stores to the session the user with its roles, the module_permission role sets that the Neptune
	 * user service gives it. The roles stay null when the service can't be reached.
	 * @param session
	 * @param nsp
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void cacheNeptunePrincipal(HttpSession session, SSOPrincipal nsp) {
		Set<String> roles = null;
		try {
			Map self = new NeptuneClient<Map>(nsp, NeptuneClient.Route.USER_SELF).invoke(Map.class, null);
			Map user = (Map) ((List) self.get("usersAndRoles")).get(0);
			roles = new HashSet<String>((List<String>) user.get("roleSets"));
		} catch (Exception e) {
			LOGGER.error("Could not read the roles of the user " + nsp.getName(), e);
		}
		session.setAttribute(NEPTUNE_PRINCIPAL_WITH_ROLES, new NeptunePrincipal(nsp.getName(), roles));
	}

	/**
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private boolean redirectUserToOriginalUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String redirectionURL = request.getRequestURL().toString();
		String query = request.getQueryString();
		if (query != null) {
			redirectionURL = redirectionURL + "?" + query;
		}
		LOGGER.debug("Redirecting user to Original Requested URL  " + redirectionURL);
		response.sendRedirect(redirectionURL);
		return true;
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
			SSOPrincipal principal = (SSOPrincipal) getSession().getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
			return new SSOPrincipal(principal.getName(), principal.getOAuthToken());
		}

		@Override
		public String getRemoteUser() {
			return getUserPrincipal().getName();
		}

	 }
}
