package com.sysavio.workflow.web;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A class provides an interface to validate tokens from the provider
 */
public class AuthClient {
	/**
	 * Constant representing a connection timeout for requests to the provider
	 */
	private static final int CONNECTION_TIMEOUT = 15000;
	
	/**
	 * HTTP Code representing a successful response from a request
	 */
	private static final int RESPONSE_OK = 200;
	
	/**
	 * A key under which the parsed token information is stored on the request.
	 */
	private static final String NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO = "tokenInfo";
	private static final String USER_NAME = "user_name";

	/**
	 * A Log4J Log 
	 */
	private static final Logger LOGGER = Logger.getLogger(AuthClient.class);
	
	/**
	 * A string representing the url used to validate the token
	 */
	private String validateUrl;

	/**
	 * Set the url to use when validating the token from the provider.
	 * @param validateUrl
	 */
	public void setValidateUrl(String validateUrl) {
		this.validateUrl = validateUrl;
	}

	/**
	 * Validate an OAuth2 token with the provider. If this method fails then the user must not be logged in. 
	 * It returns true if user is properly logged in already, false, if user is not logged in with the provider yet.
	 *   
	 * @param request 
	 * @param token
	 * @return
	 */
	public boolean validateToken(ServletRequest request, ServletResponse response, String token) {
		LOGGER.debug("Validating token with provider");

		if (token == null || token.trim().isEmpty() || request == null) {
			throw new IllegalArgumentException("Token and original request are required");
		}
		
		BufferedReader reader = null;
		try {
			URL url = buildValidateUrl(token);
			
			HttpURLConnection conn = makeRequest(url, ((HttpServletRequest) request).getCookies(), null);
			StringBuilder buff = new StringBuilder();
			String line = null;

			if (conn.getResponseCode() == RESPONSE_OK) {
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = reader.readLine()) != null) {
					buff.append(line);
				}
			}
			
			
			ObjectMapper mapper = new ObjectMapper();
			TokenInfo tokenInfo;
			// a valid token info contains the user name
			if (buff.toString().contains(USER_NAME)) {
				
				tokenInfo = mapper.readValue(buff.toString(), TokenInfo.class);
				request.setAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO, tokenInfo);
				return true;
			} 
			else{
					// the token was not accepted, answer with 403
					if (buff.length() > 0) {
						tokenInfo = mapper.readValue(buff.toString(), TokenInfo.class);
						request.setAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO, tokenInfo);
					}
					((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
					return false;
			}
		} catch (SocketTimeoutException e) {
			LOGGER.error("Connection timed out. ", e);
			return false;
		} catch (Exception e) {
			LOGGER.error("Could not validate token with Provider. ", e);
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	public int sendPostRequest(String destination, Cookie[] cookies,
			String postData) {

		try {
			URL url = new URL(destination);
			HttpURLConnection conn = makeRequest(url, cookies, postData);
			return conn.getResponseCode();
		} catch (Exception e) {
			LOGGER.error("Failed to post data", e);
			return -1;
		}
	}
	
	private HttpURLConnection makeRequest(URL url, Cookie[] originalRequestCookies, String postData) throws IOException, ProtocolException {
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setConnectTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(CONNECTION_TIMEOUT);

		
		//pass on the cookies that we got with the original request	
		if(originalRequestCookies != null) {
			for(Cookie cookie:originalRequestCookies){
				conn.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
			}
		}
		
		if (postData == null) {
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/text");
			conn.connect();
			
		} else {
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
			conn.setUseCaches(false);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream()); //NOPMD
			wr.writeBytes(postData);
			wr.flush();
			wr.close();
		}
		
		return conn;
	}
	
	/**
	 * Builds the validation URL passing in the token as a parameter.
	 * @param token
	 * @return
	 * @throws MalformedURLException 
	 * @throws UnsupportedEncodingException 
	 */
	private URL buildValidateUrl(final String token) throws MalformedURLException, UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		result.append(validateUrl);
		result.append("?access_token=");
		result.append(URLEncoder.encode(token, "UTF-8"));
		String resultStr = result.toString();
		LOGGER.debug("Provider url: " + validateUrl);
		return new URL(resultStr);
	}

}
