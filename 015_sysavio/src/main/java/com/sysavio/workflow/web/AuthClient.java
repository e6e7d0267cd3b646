/*
 * Talks to an external token provider over HttpURLConnection. validateToken builds a GET URL from
 * the configured validation address plus the token and forwards the incoming request's cookies. If
 * the reply contains user_name, it parses the reply into TokenInfo and stores it on the request
 * under tokenInfo; other outcomes set 403 or just return false. sendPostRequest reuses the same
 * makeRequest helper to post form data and report the status code. setValidateUrl must be called
 * before validateToken, since the URL is built from that field.
 */
package com.sysavio.workflow.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Class to communicate with provider for tokens validation
 *
 */
public class AuthClient {
    private static final int CONNECTION_TIMEOUT = 15000; //15 secs
    private static final int RESPONSE_OK = 200;
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO = "tokenInfo";
    private static final String USER_NAME = "user_name";
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(AuthClient.class));

    /**
     * If this is never set, the built URL starts with "null", URL construction fails, and
     * validateToken returns false through its catch.
     */
    private String validateUrl;

    public void setValidateUrl(String validateUrl) {
        this.validateUrl = validateUrl;

    }

    /**
     * Ask provider to validate token
     */
    public boolean validateToken(ServletRequest request, ServletResponse response, String token) {
        LOGGER.debug("Validating token with provider");

        // A null or blank token, or a null request, throws IllegalArgumentException from the else
        // branch, outside the try, so the caller sees it.
        if (token != null && !token.trim().isEmpty() && request != null) {
            BufferedReader reader = null;
            HttpURLConnection conn = null;
            try {
                URL url = buildValidateUrl(token);
                conn = this.makeRequest(url, ((HttpServletRequest) request).getCookies(), null); // GET connection
                StringBuilder buff = new StringBuilder();
                // Any reply other than 200 leaves the body empty.
                if (conn.getResponseCode() == RESPONSE_OK) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        buff.append(line);
                    }
                }

                ObjectMapper mapper = new ObjectMapper();
                // Success depends on the text user_name appearing anywhere in the body, and only
                // then does the call return true. A body that fails to parse as TokenInfo lands in
                // the generic catch and returns false without setting a status.
                if (buff.toString().contains(USER_NAME)) {

                    TokenInfo tokenInfo = mapper.readValue(buff.toString(), TokenInfo.class);
                    request.setAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO, tokenInfo);
                    return true;
                } else {

                    // A non-empty body without user_name is still parsed and attached to the
                    // request, but the response is set to 403 and false is returned.
                    if (buff.length() > 0) {
                        TokenInfo tokenInfo = mapper.readValue(buff.toString(), TokenInfo.class);
                        request.setAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO, tokenInfo);
                    }
                    // Validation did not succeed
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
                    } // ignored
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            throw new IllegalArgumentException("Token and original request are required");
        }
    }

    /**
     * Posts data into specified destination
     *
     * @return the response code, or -1 if the request failed
     */
    public int sendPostRequest(String destination, Cookie[] cookies, String postData) {
        try {
            // Create connection
            URL url = new URL(destination);
            HttpURLConnection conn = this.makeRequest(url, cookies, postData);
            try {
                return conn.getResponseCode();
            } finally {
                conn.disconnect();
            }

        } catch (Exception e) {

            LOGGER.error("Failed to post data", e);
            return -1;
        }
    }

    /**
     * Generalized request method
     *
     * @param url                 Request URL
     */
    private HttpURLConnection makeRequest(URL url, Cookie[] originalRequestCookies, String postData) throws IOException, ProtocolException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(CONNECTION_TIMEOUT);

        if (originalRequestCookies != null) {
			/*Add Cookies from original request into this request*/
            for (Cookie cookie : originalRequestCookies) {
                conn.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
        }

        if (postData == null) {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/text");
            conn.connect(); // Connect for GET
        } else {
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
            conn.setUseCaches(false);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
        }

        return conn;
    }

    /**
     * Build proper validate url for the provider
     */
    private URL buildValidateUrl(String token) throws MalformedURLException {
        StringBuilder result = new StringBuilder();
        result.append(validateUrl);
        result.append("?access_token=");
        result.append(token);

        String resultStr = result.toString();
        LOGGER.debug("Provider url: " + validateUrl);
        return new URL(resultStr);

    }
}
