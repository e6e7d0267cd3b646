package com.sysavio.workflow.web;

import com.sysavio.workflow.web.security.SSOPrincipal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A class used to gather cookie information from a request and send the cookie information back to the provider 
 * asynchronously for the purpose of supporting single signout for backend services.
 *
 */
public class CookieSender {

	/**
	 * Request path from remote component to Neptune
	 */
	private static final String REMOTE_COMPONENT_TO_NEPTUNE = "/portal/storecookies";

	/**
	 * A key to obtain the session attribute in the form of a SSOPrincipal from the session.
	 */
	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";

	/**
	 * A log4j log instance.
	 */
	private static final Logger LOGGER = Logger.getLogger(CookieSender.class);

	/**
	 * A client used to send the Cookie information back to Neptune
	 */
	private AuthClient providerClient;
	
	/**
	 * The url used to send the cookie data to Neptune
	 */
	private String neptuneBaseUrl;

	/**
	 * The name of this component. This will be used as a path on the cookie in the case where 
	 * someone stores a cookie that does not have a path.
	 */
	private String componentName;

	/**
	 * A boolean that exists in order to ensure we do a configure only once for every running instance.   
	 */
	private boolean isConfigured;

	/**
	 * The single instance of this sender.
	 */
	private static CookieSender instance = new CookieSender(); //NOPMD

	/**
	 * Access to the single instance of the sender.
	 * 
	 * @return
	 */
	public static CookieSender getInstance() {
		return instance;
	}

	/**
	 * Private constructor to prevent construction
	 */
	private CookieSender() {
	}

	/**
	 * Configure the Sender with the information necessary in order to send the data to Neptune.
	 * 
	 * @param providerClient
	 * @param providerHost
	 * @param componentName
	 */
	public void configure(AuthClient providerClient, String providerHost, String componentName) {
		if (isConfigured) {
			return;
		}
		
		isConfigured = true;
		this.providerClient = providerClient;
		this.neptuneBaseUrl = providerHost + REMOTE_COMPONENT_TO_NEPTUNE;
		this.componentName = componentName;
	}
	
	/**
	 * Take the request and find the cookies and send them through a post.
	 * 
	 * @param request
	 */
	public void sendCookieJsonToNeptune(HttpServletRequest request) {

		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL) == null) {
			LOGGER.error("Invalid request state - session is null or neptune principal is null in session");
			return;
		}

		final SSOPrincipal principal = (SSOPrincipal) session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
		final Cookie[] cookies = request.getCookies();

		ExecutorService threadPool = Executors.newSingleThreadExecutor();   
		Runnable worker = new Runnable() {
			@Override
			public void run() {

				if (cookies == null || cookies.length == 0) {
					return;
				}

				// Any cookie without a path gets the path of this component
				if (componentName != null) {
					for (Cookie cookie : cookies) { 
						if (cookie.getPath() == null || cookie.getPath().length() < 1) {
							cookie.setPath("/" + componentName);
						}
					}
				}

				Map<String, Cookie[]> cookiesMap = new HashMap<String, Cookie[]>();;
				cookiesMap.put(principal.getOAuthToken(), cookies);
				String jsonPostData = "";
				
				ObjectMapper mapper = new ObjectMapper();
				try {
					jsonPostData =  mapper.writeValueAsString(cookiesMap);
				} catch (Exception e) {
					LOGGER.error("Failed to convert cookies to JSON", e);
				}

				if (jsonPostData.length() > 0) {

					LOGGER.debug("Sending cookies to " + neptuneBaseUrl);

					if(providerClient.sendPostRequest(neptuneBaseUrl, cookies, jsonPostData) < 0) {
						LOGGER.error("Failed to send cookie info to Neptune, Single Signout will not work for this session.");
					}
				}
			}
		};
		threadPool.execute(worker);
		threadPool.shutdown();

	}
}
