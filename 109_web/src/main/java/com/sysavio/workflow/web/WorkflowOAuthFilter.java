/*
 * Guards web requests with an OAuth single sign-on check that keeps the signed-in user in the HTTP
 * session. Configuration from init builds the exclude-URL regex, the token-validating client and
 * the cookie sender, so init must run before doFilter. For each request, doFilter lets excluded
 * paths and logout requests straight through. Otherwise, with no cached principal in the session,
 * doLogin either redirects to the provider or validates an access_token parameter, caches the
 * principal and redirects back. Requests that already have a session principal go on wrapped so
 * that getUserPrincipal reports the SSO user.
 */
package com.sysavio.workflow.web;

import com.ericsson.neptune.configuration.settings.client.NeptuneServiceLocator;
import com.ericsson.neptune.configuration.settings.client.SSOPrincipal;
import com.ericsson.neptune.security.filter.OAuthAuthenticationFilter;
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

/**
 * Sets several protected fields from the parent filter in init (login URI, client id and secret,
 * validate URL, response type, component name) alongside its own.
 */
public class WorkflowOAuthFilter extends OAuthAuthenticationFilter {

    // OAuth specific init config parameters
    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_ID = "neptune_sso_oauth2_client_id";

    protected static final String NEPTUNE_SSO_OAUTH2_CLIENT_SECRET = "neptune_sso_oauth2_client_secret";

    protected static final String NEPTUNE_SSO_OAUTH2_PROVIDER_PATH = "neptune_sso_oauth2_provider_path";

    protected static final String NEPTUNE_SSO_OAUTH2_VALIDATE_PATH = "neptune_sso_oauth2_validate_path";

    protected static final String NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE = "neptune_sso_oauth2_response_type";

    // 需要登入的 URL parameters
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN = "access_token";

    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO = "tokenInfo";

    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";

    private static final String DEFAULT_RESPONSE_TYPE = "code";

    private static final String SESSION_ATTRIBUTE_USER = "USER";

    // filter specific init config parameters
    private static final String EXCLUDE_URL_PATTERNS = "exclude_url_patterns";

    private static final String COMPONENT_NAME = "component_name";

    /**
     * Base URL from the service locator, used both for the validate URL and for configuring the
     * cookie sender.
     */
    protected String providerHost;

    protected String providerPath;

    protected String excludeUrlPatterns;

    /**
     * Created in init with the validate URL; doLogin relies on it to check tokens, and the cookie
     * sender is configured with the same instance.
     */
    protected AuthClient authClient;

    protected CookieSender cookieSender;

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(WorkflowOAuthFilter.class));

    /**
     * Compiled once in init and read on every request by isBypassUrl, so init must run first.
     */
    private Pattern pattern;

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
     * javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain)
            throws IOException, ServletException {
        // 做登入授權驗證
        SSOPrincipal nsp = null;
        if (req instanceof HttpServletRequest && res instanceof HttpServletResponse) {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            // getSession() creates a session when none exists, so every HTTP request that reaches
            // the login path has somewhere to store the principal.
            HttpSession session = request.getSession();
            // The length check above guards the index 1 read, so a request with zero or one cookie
            // logs nothing here.
            if (isLogoutRequested(request) && request.getCookies() != null && request.getCookies().length > 1) {
                LOGGER.debug("Accepting logout request with the Cookie: " + request.getCookies()[1].getName());
            }

            LOGGER.debug(
                    "Workflow OAuth Filter interruping the request with url = " + request.getRequestURL());

            // Excluded paths and logout requests skip authentication entirely, so logout can run
            // even without a principal in the session.
            if (isBypassUrl(request) || isLogoutRequested(request)) {
                filterChain.doFilter(req, res);
                return;
            }
            nsp = (SSOPrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
            if (nsp == null) {
                // The request is not passed down the chain here; doLogin always ends by
                // redirecting the response.
                doLogin(request, response, session);
                return;
            }
            LOGGER.debug("Continuing with rest of the filters in the filter chain");
            // Wrapping makes getUserPrincipal return the SSO user for every filter and servlet
            // after this one.
            filterChain.doFilter(new SSORequestWrapper(request), response);
            return;
        }
        // Non-HTTP requests pass through with no authentication check.
        filterChain.doFilter(req, res);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig config) throws ServletException {
        providerLoginUri = "/provider/oauth/authorize";
        clientId = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_ID);
        clientSecret = config.getInitParameter(NEPTUNE_SSO_OAUTH2_CLIENT_SECRET);
        providerHost = NeptuneServiceLocator.baseURL(false);
        providerPath = config.getInitParameter(NEPTUNE_SSO_OAUTH2_PROVIDER_PATH);
        providerValidateUrl = providerHost + "/" + config.getInitParameter(NEPTUNE_SSO_OAUTH2_VALIDATE_PATH);
        responseType = config.getInitParameter(NEPTUNE_SSO_OAUTH2_RESPONSE_TYPE);
        // When the response type parameter is absent, the OAuth response type falls back to
        // "code".
        responseType = (responseType == null) ? DEFAULT_RESPONSE_TYPE : responseType;
        excludeUrlPatterns = config.getInitParameter(EXCLUDE_URL_PATTERNS);

        // Has to run after excludeUrlPatterns is read, because it calls replace on that value and
        // a missing parameter would fail here.
        buildExcludeUrlPatterns();

        authClient = new AuthClient();
        authClient.setValidateUrl(providerValidateUrl);

        componentName = config.getInitParameter(COMPONENT_NAME);
        cookieSender = CookieSender.getInstance();
        // The cookie sender is configured with the same authClient, provider host and component
        // name that this filter uses.
        cookieSender.configure(authClient, providerHost, componentName);

    }

    /**
     * 處理 excludeUrlPatterns 跟 regular expression
     */
    private void buildExcludeUrlPatterns() {
        // Commas become regex alternation, so "health,static/.*" yields the pattern
        // "[/]*(health|static/.*)", which can be preceded by any number of leading slashes.
        String pathsExclude = excludeUrlPatterns.replace(',', '|');
        pattern = Pattern.compile("[/]*(" + pathsExclude + ")");
    }

    /**
     * 過濾不需要授權的 URI.
     */
    private boolean isBypassUrl(HttpServletRequest request) {
        String path = request.getServletPath();
        Matcher matcher = pattern.matcher(path);
        // matches() needs the whole servlet path to fit, so "/health" is bypassed but "/healthz"
        // is not.
        if (matcher.matches()) {
            LOGGER.debug("Bypassing OAuth filter for " + request.getRequestURL());
            return true;
        }
        return false;
    }

    /**
     * 登入處理
     */
    private void doLogin(HttpServletRequest request, HttpServletResponse response, HttpSession session)
            throws IOException {
        String loginToken = null;
        loginToken = getParameterFromRequest(request, NEPTUNE_SSO_OAUTH2_LOGIN_SUCCESS_LOGIN_TOKEN);
        if (loginToken == null) {
            LOGGER.debug(
                    "User information not found in session or in request, user is not logged in yet, redirecting to provider login page");
            redirectToProviderLogin(request, response);
        } else {
            LOGGER.debug("Token found in request parameters");
            // A missing or rejected token sends the user back to the provider instead of failing
            // the request.
            if (!validateTokenWithWorkflowProvider(request, response, loginToken)) {
                LOGGER.debug("Invailed token");
                redirectToProviderLogin(request, response);
                return;
            }
            LOGGER.debug("Login succeeded at the provider, caching user info");
            // The TokenInfo is read from a request attribute, so it must be present once
            // validation returns true; cacheSSOPrincipal dereferences it directly.
            TokenInfo tokenInfoValid = (TokenInfo) request.getAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO);
            SSOPrincipal nsp = cacheSSOPrincipal(tokenInfoValid, session, loginToken);
            // Besides the principal, the plain user name is stored under "USER" for code that
            // reads the session by that key.
            setSSOUserToWorkflow(session, nsp.getName());
            // 送出 Cookie 到 Neptune
            cookieSender.sendCookieJsonToNeptune(request);
            // Redirecting to the same URL means the next request finds the cached principal and
            // goes down the chain; the query string, still including access_token, is kept.
            redirectToOriginalUrl(request, response);
        }
    }

    private String getParameterFromRequest(HttpServletRequest request, String paramName) {
        return request.getParameter(paramName);
    }

    private void redirectToProviderLogin(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String redirectionUrl = buildProviderLoginUrl(request);
        response.sendRedirect(redirectionUrl);
    }

    private boolean validateTokenWithWorkflowProvider(ServletRequest request, ServletResponse response,
            String loginToken) {
        return authClient.validateToken(request, response, loginToken);
    }

    private SSOPrincipal cacheSSOPrincipal(TokenInfo tokenInfo, HttpSession session, String loginToken) {
        SSOPrincipal nsp = new SSOPrincipal(tokenInfo.getUser_name(), loginToken);
        session.setAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL, nsp);
        return nsp;
    }

    /**
     * The result is always true and doLogin ignores it.
     */
    private boolean redirectToOriginalUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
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
            // Reads the principal from the session on each call rather than keeping it in the
            // wrapper.
            SSOPrincipal principal = (SSOPrincipal) getSession()
                    .getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
            // Returns a new SSOPrincipal built from the cached one's name and OAuth token, so each
            // call gives a separate instance.
            return new SSOPrincipal(principal.getName(), principal.getOAuthToken());
        }
    }

}
