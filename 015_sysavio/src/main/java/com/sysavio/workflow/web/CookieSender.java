package com.sysavio.workflow.web;

import com.ericsson.neptune.configuration.settings.client.SSOPrincipal;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Class to send cookies from Remote Comonent to Neptune for storage
 *
 */
public class CookieSender {
    /**
     * Appended to the provider host in configure to form the storage endpoint.
     */
    private final static String REMOTE_COMPONENT_TO_NEPTUNE = "/portal/storecookies";
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(CookieSender.class));
    private AuthClient providerClient;
    private String neptuneBaseUrl;
    private String componentName;
    private boolean isConfigured = false;

    /**
     * Created eagerly. Fields stay null until configure is called.
     */
    private static CookieSender instance = new CookieSender();

    public static CookieSender getInstance() {
        return instance;
    }

    private CookieSender() {

    }

    /**
     * Configures this singleton with all required params
     */
    public void configure(AuthClient providerClient, String providerHost, String componentName) {
        if (isConfigured) {
            return;
        }
        this.isConfigured = true;
        this.providerClient = providerClient;
        this.neptuneBaseUrl = providerHost + REMOTE_COMPONENT_TO_NEPTUNE;
        this.componentName = componentName;
    }

    /**
     * Converts cookies in the HTTP Request into JSON format and sends into to the provider for storage
     * This method has to be called only from the thread in which actual HTTP request is handled
     * This is because cookies cannot be retrieved from a service thread
     * We will convert cookies into a string, which then can be sent asynchronously from another thread
     */
    public void sendCookieJsonToNeptune(HttpServletRequest request) {
        HttpSession session = request.getSession(false);

        if (session == null || session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL) == null) {
            LOGGER.error("Invalid request state - session is null or neptune principal is null in session");
            return;
        }
        final SSOPrincipal principal = (SSOPrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        // This is final because Runnable below has to reference it and it has to be a final variable
        final Cookie[] cookies = request.getCookies();
        // A new single-thread executor per call. Calling shutdown right after submitting lets the
        // one task finish, then the thread ends.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();

        Runnable worker = new Runnable() {
            @Override
            public void run() {
                // A request with no cookies sends nothing.
                if (cookies == null || cookies.length == 0)
                    return;
                if (componentName != null) {

                    for (Cookie cookie : cookies) {
                        // Cookies without a path get "/" plus the component name. This changes the
                        // Cookie objects taken from the request.
                        if (cookie.getPath() == null || cookie.getPath().length() < 1) {
                            cookie.setPath("/" + componentName);
                        }
                    }
                }
                Map<String, Cookie[]> cookiesMap = new HashMap<>();
                // The JSON body maps the principal's OAuth token to its cookie array.
                cookiesMap.put(principal.getOAuthToken(), cookies);
                String jsonPostData = "";

                ObjectMapper mapper = new ObjectMapper();

                try {
                    jsonPostData = mapper.writeValueAsString(cookiesMap);
                } catch (Exception e) {
                    LOGGER.error("Failed to convert cookies to JSON", e);
                }

                // An empty string means serialization failed, so nothing is posted.
                if (jsonPostData.length() > 0) {
                    LOGGER.debug("Sending cookies to " + neptuneBaseUrl);
                    // The same cookies are also sent as Cookie headers on the POST.
                    int result = providerClient.sendPostRequest(neptuneBaseUrl, cookies, jsonPostData);
                    if (result < 0) {
                        LOGGER.error("Failed to send cookie info to Neptune, Single Signout will not work for this session.");
                    }
                }
            }
        };
        threadPool.execute(worker);
        threadPool.shutdown();
    }
}
