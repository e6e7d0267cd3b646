/*
 * Makes blocking HTTP calls with HttpURLConnection for token checks and form posts, forwarding the
 * caller's cookies. validateToken sends a GET to the configured validate URL with the token as
 * access_token, parses a 200 body into TokenInfo and stores it on the request under tokenInfo;
 * sendPostRequest posts form data and returns only the status code. Both share makeRequest for
 * connection setup and timeouts, and setValidateUrl must be called before validateToken.
 */
package com.sysavio.workflow.web;

import com.ericsson.neptune.security.authprovider.TokenInfo;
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
 * This class uses a sync HTTP client to validate the token with Neptune when received.
 *
 */
public class AuthClient {
   
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int RESPONSE_OK = 200;  
    private static final String NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO = "tokenInfo";
    private static final String USER_NAME = "user_name";
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(AuthClient.class));

    /**
     * If unset, the built URL starts with "null", URL construction fails and validateToken returns
     * false.
     */
    private String validateUrl;

    public void setValidateUrl(String validateUrl) {
        this.validateUrl = validateUrl;
    }
    
    /**
     * Validates the token with the provider and stores the returned token info on the request.
     */
    public boolean validateToken(ServletRequest request, ServletResponse response, String token) {
        LOGGER.debug("Validating token with provider");
        // A blank token or null request is a caller error and throws instead of returning false.
        if (token == null || token.trim().isEmpty() || request == null) {
            throw new IllegalArgumentException("Token and original request are required");
        }

        BufferedReader reader = null;
        try {            
            URL url = buildValidateUrl(token);
            // A request that is not an HttpServletRequest fails this cast and ends in the generic
            // catch.
            HttpURLConnection conn = makeRequest(url, ((HttpServletRequest) request).getCookies(), null);
            StringBuilder buff = new StringBuilder();

            // success case in the OK case, where the token is valid
            if (conn.getResponseCode() == RESPONSE_OK) {
                // Only a 200 response is read, so any other status leaves the buffer empty and
                // ends in the forbidden branch.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                  buff.append(line);
                }
            }
            
            TokenInfo tokenInfo;
            ObjectMapper mapper = new ObjectMapper();
            // A body mentioning user_name counts as a valid token; the check is a plain substring
            // test on the raw body.
            if(buff.toString().contains(USER_NAME)){
                tokenInfo = mapper.readValue(buff.toString(), TokenInfo.class);
                request.setAttribute(NEPTUNE_SSO_OAUTH2_LOGIN_TOKEN_INFO, tokenInfo);
                return true;

            }else{
                // A non-empty body without user_name is still parsed and stored on the request
                // before the response is set to 403.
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
          // Any other failure, parse errors and bad casts included, also returns false; the
          // response status is left unset on these paths.
          LOGGER.error("Could not validate token with Provider. ", e);
          return false;
        } finally {
            // The reader exists only when a 200 body was read; close failures are ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Returns the HTTP status, or -1 if URL parsing, connecting or writing fails; an opened
     * connection is disconnected either way.
     */
    public int sendPostRequest(String destination, Cookie[] cookies, String postData) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(destination);
            conn = makeRequest(url, cookies, postData);
            return conn.getResponseCode();
        } catch (Exception e) {
            LOGGER.error("Failed to post data", e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
       
    private HttpURLConnection makeRequest(URL url, Cookie[] originalRequestCookies, String postData) throws IOException, ProtocolException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(CONNECTION_TIMEOUT);
        // Each forwarded cookie is added as a separate Cookie header in name=value form.
        if (originalRequestCookies != null) {
            for (Cookie cookie : originalRequestCookies) {
                conn.addRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
        }
        if (postData == null) {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/text");
            // GET connects explicitly; the POST branch connects when getOutputStream is called.
            conn.connect();
        } else {
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Length is the byte count of postData in the platform default charset.
            conn.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
            conn.setUseCaches(false);
                         
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
        }
        return conn;
    }

    private URL buildValidateUrl(String token) throws MalformedURLException {
        StringBuilder result = new StringBuilder();
        result.append(validateUrl);
        result.append("?access_token=");
        result.append(token);
        String resultStr = result.toString();
        // Only the base URL is logged, so the token does not reach the debug log.
        LOGGER.debug("Provider url: " + validateUrl);

        return new URL(resultStr);
        
    }
    
}
