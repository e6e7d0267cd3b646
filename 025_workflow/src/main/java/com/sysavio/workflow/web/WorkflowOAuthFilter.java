/*
 * Servlet filter that lets an HTTP request through only with a usable OAuth token, except for
 * excluded paths and logout requests. The token comes from the access_token parameter or from the
 * SSOPrincipal cached in the session; it is checked locally as a JWT, an expired one is refreshed
 * through the provider client, and an invalid or missing one gets a redirect to the provider login
 * page. A fresh or refreshed token is cached in the session as a principal plus the USER name, and
 * the cookie sender is called. init must run before doFilter, since it builds the exclusion
 * pattern and the clients.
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class WorkflowOAuthFilter extends OAuthAuthenticationFilter {
    
    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_ID = "neptune_sso_oauth2_client_id";
    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_SECRET= "neptune_sso_oauth2_client_secret";
    protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_PATH = "neptune_sso_oauth2_provider_path";
    protected static final String NEPTUNE_SSO_OAUTH2_REFRESH_TOKEN_PATH = "neptune_sso_oauth2_provider_refreshtoken_path";
    protected static final String NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE = "neptune_sso_oauth2_response_type";
    /**
     * Request parameter carrying a newly issued token; when present it takes priority over the
     * session.
     */
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN = "access_token";
    /**
     * Session key of the cached SSOPrincipal, read by getToken and by the request wrapper.
     */
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    private static final String DEFAULT_RESPONSE_TYPE = "code";
    private static final String SESSION_ATTRIBUTE_USER = "USER";
    private static final String EXCLUDE_URL_PATTERNS = "exclude_url_patterns";
    private static final String COMPONENT_NAME = "component_name";

    protected String providerHost;
    protected String providerPath;
    protected String excludeUrlPatterns;
    protected AuthClient authClient;
    protected CookieSender cookieSender;
    
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkflowOAuthFilter.class));
    /**
     * Compiled in init from the exclude_url_patterns list; null until then.
     */
    private Pattern pattern;
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {

        // Requests that are not HTTP pass through untouched, since the rest needs sessions and
        // redirects.
        if (!(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse)) {
            filterChain.doFilter(req, res);
            return;
        }

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // getSession() creates a session when none exists, so every filtered request ends up with
        // one.
        HttpSession session = request.getSession();

        // Logout requests are logged here and passed on unfiltered below
        if (isLogoutRequested(request) && request.getCookies() != null && request.getCookies().length > 1) {
            // Only the second cookie's name is logged, and only when more than one cookie was
            // sent.
            LOGGER.debug("Accepting logout request with the Cookie: " + request.getCookies()[1].getName());
        }
        LOGGER.debug("isBypassUrl isLogoutRequested");
        if (isBypassUrl(request) || isLogoutRequested(request)) {
            LOGGER.debug("is isBypassUrl ");
            filterChain.doFilter(req, res);
            return;
        }

        try {
            
            // true means the response has already been answered with a redirect and the chain must
            // stop here.
            if (doLogin(request, response, session)) {
            	// user has been redirected to provider login page
                return;
            }
            
        } catch (Exception e) {
            LOGGER.error("An exception ocurred while trying to execute the filter " + this.getClass().getName(), e);
            // Logged and rethrown unchanged, so the container still sees the failure.
            throw e;
        }

        LOGGER.debug("Continuing with rest of the filters in the filter chain");

        // The wrapper makes getUserPrincipal return the session principal to later filters and the
        // application.
        filterChain.doFilter(
                new SSORequestWrapper(request),
                response);

    }

    @Override
    public void init(FilterConfig config) throws ServletException {

        // Fields assigned here without a declaration in this class are inherited from
        // OAuthAuthenticationFilter.
        this.providerLoginUri = "/provider/oauth/authorize";
        this.clientId = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
        this.clientSecret = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
        
        // The provider host comes from the service locator, not from the filter config.
        this.providerHost = NeptuneServiceLocator.baseURL(false);
        this.providerPath = config.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_PATH);
        this.responseType = config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
        // A missing response type falls back to code.
        this.responseType = (responseType == null) ? DEFAULT_RESPONSE_TYPE : responseType;
        // exclude_url_patterns is required: buildExcludeUrlPatterns dereferences it and fails on
        // null.
        this.excludeUrlPatterns = config.getInitParameter(EXCLUDE_URL_PATTERNS);
        
        buildExcludeUrlPatterns();
     
        this.authClient = new AuthClient();
        
        this.componentName = config.getInitParameter(COMPONENT_NAME);
        
        //Configure the cookieSender with the authClient(to make a HTTP POST), providerHost and componentName
        this.cookieSender = CookieSender.getInstance();
        this.cookieSender.configure(this.authClient, this.providerHost, this.componentName);
                
        providerClient = new AuthProviderClient();
        // Refresh URL is the provider host, a slash and the configured refresh path.
        providerRefreshTokenUrl = providerHost + "/"
                + config.getInitParameter( NEPTUNE_SSO_OAUTH2_REFRESH_TOKEN_PATH );

    }
    
    private void buildExcludeUrlPatterns() {
        // Example: "health,api/status" becomes [/]*(health|api/status), matching /health or
        // api/status as the whole servlet path but not /health/x. Entries are regex fragments, so
        // dots and other metacharacters keep their regex meaning.
        String pathsExclude = excludeUrlPatterns.replace(',', '|');
        this.pattern = Pattern.compile("[/]*(" + pathsExclude + ")");
    }
    
    private boolean isBypassUrl(HttpServletRequest request) {
        String path = request.getServletPath();
        Matcher matcher = pattern.matcher(path);

        // matches() requires the whole servlet path to fit, not just a prefix.
        if (matcher.matches()) {
            LOGGER.debug("Bypassing OAuth filter for " + request.getRequestURL());
            return true;


        }

        return false;
    }
    
    private boolean doLogin(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
        String loginToken = null;

        loginToken = getParameterFromRequest(request, NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN);
        
        /*
         * User not logged in yet, redirect to Provider, also valid null token should be redirect to Provider.
         */
        LOGGER.debug("loginToken present: " + !isEmpty(loginToken));
        // The parameter token wins over the session one; an empty or whitespace-only value counts
        // as no token.
        String token = getToken(loginToken, session);
        if (isEmpty(token)) {

            LOGGER.debug("User information not found in session or in request, user is not logged in yet, redirecting to provider login page");

            redirectToProviderLogin(request, response);
            
            return true;

        } else {
            /*
             * Token found, let's process it
             */
            LOGGER.debug("Token found in request parameters");

            // Checked locally with JwtTokenValidator, not through AuthClient.
            TokenInfo tokenInfo = validateToken(token);
            
            // isTokenValid returns false only after a redirect has been sent, so doLogin then
            // reports the response as handled.
            if(isTokenValid(request,response,session,tokenInfo,token,loginToken)){
                return false;
            }else{
                return true;
            }
        }  
    }
    
    public boolean isTokenValid(HttpServletRequest request,HttpServletResponse response,HttpSession session,TokenInfo tokenInfo,String token,String loginToken) throws IOException {
        // A valid token is re-cached only when it arrived as a parameter; a token taken from the
        // session is already cached.
        if(tokenInfo.isValid()){
            if(!isEmpty(loginToken)){// fresh token
                cacheToken(tokenInfo, token, request, session);
            }
            LOGGER.debug("token isValid ");
            return true;
        }else{
            // An expired token is refreshed, and the refresh outcome decides whether the request
            // continues.
            if(tokenInfo.isExpired()){
                //refresh token here.
                return refreshToken(request, response, session, token);
            }else if(!tokenInfo.isValid()){
                LOGGER.debug("Invalid token");
                redirectToProviderLogin(request, response);
                return false;
            }
        }
        return true;
    }
    
        /**
         * Returns the parameter token when non-blank, else the cached principal's token, else
         * null.
         */
        public String getToken(String loginToken, HttpSession session) {        
        String token = null;   
        SSOPrincipal nsp = null;
        nsp = (SSOPrincipal)session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
       
        //A. New login
        if(!isEmpty(loginToken)){
            token = loginToken;
         //B. Login using already cached token
        }else if(nsp != null){
            token = nsp.getOAuthToken();
            LOGGER.debug("Using cached OAuth token");
        }
        
        return token;
    }
        
        public boolean refreshToken(HttpServletRequest request,HttpServletResponse response,HttpSession session,String token) throws IOException {
        LOGGER.debug("Try to refresh token");
        TokenInfo tokenInfo = providerClient.refreshTokenWithProvider(request, response, token, providerRefreshTokenUrl);
        LOGGER.debug("refreshToken: "+tokenInfo);
        if(!tokenInfo.isValid()){
            redirectToProviderLogin(request, response);
            return false;
        }else{
            // The new access token, not the expired one, is cached, so later requests read it from
            // the session.
            cacheToken(tokenInfo, tokenInfo.getAccessToken(), request, session);
            return true;
        }
    }
    
    private boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Stores the principal, then the USER attribute from its name, then passes the request to the
     * cookie sender; the principal holds the token reused on later requests.
     */
    public void cacheToken(TokenInfo tokenInfo, String loginToken, HttpServletRequest request, HttpSession session) {
        LOGGER.debug("Login succeeded at the provider, caching user info");
        SSOPrincipal nsp = cacheSSOPrincipal(tokenInfo, session, loginToken);
        setSSOUserToWorkflow(session, nsp.getName());
        cookieSender.sendCookieJsonToNeptune(request);
    }

    /*
     * Returns a request parameter.
     *
     * @param request
     * @param paramName
     * @return param value or null
     */
    private String getParameterFromRequest(HttpServletRequest request, String paramName) {
        return request.getParameter(paramName);
    }
    
    protected TokenInfo validateToken(String token) {
        LOGGER.debug("validateToken");
        // A new JwtTokenValidator is made on each call; being protected, this check can be
        // overridden by a subclass.
        return new JwtTokenValidator().validateToken(token);
     }    
            
    private void redirectToProviderLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The login URL comes from the inherited buildProviderLoginUrl; sendRedirect commits the
    // response, so nothing else may be written afterwards.
    String redirectionUrl = buildProviderLoginUrl(request);
       response.sendRedirect(redirectionUrl);
    }
    
    /*
     * Caches an SSOPrincipal built from the token info into the session.
     * After caching it, the SSOPrincipal is available throughout a request lifetime.
     */
    private SSOPrincipal cacheSSOPrincipal(TokenInfo tokenInfo, final HttpSession session, String loginToken) {
        // Pairs the user name from the token info with the token passed in, which after a refresh
        // is the new access token.
        final SSOPrincipal nsp = new SSOPrincipal(tokenInfo.getUser_name(), loginToken);
        session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, nsp);
        return nsp;
    }
    
    /*
     * It sets SSO user into the session, so the value is available to the application code.
     *
     * @param session, userName 
     */
    private void setSSOUserToWorkflow(final HttpSession session, String userName) {
        session.setAttribute(SESSION_ATTRIBUTE_USER, userName);
    }
    
    /**
     * A wrapper for the supplied HttpServletRequest, intended to override the getUserPrincipal()
     * method so we always return an SSOPrincipal instance.
     */
    class SSORequestWrapper extends HttpServletRequestWrapper {

        /**
         * @param request Inner request
         */
        SSORequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public Principal getUserPrincipal() {
            // Relies on doLogin having cached the principal before the wrapper was made; each call
            // returns a new SSOPrincipal with the same name and token.
            SSOPrincipal principal = (SSOPrincipal) getSession().getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
            // return a principal that carries the OAuth token
            return new SSOPrincipal(principal.getName(), principal.getOAuthToken());
        }
    }
    
}
