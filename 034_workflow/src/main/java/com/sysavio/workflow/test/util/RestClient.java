/*
 * Sends GET and POST requests as one basic-authenticated user and returns the response body as
 * UTF-8 text. The public request methods both go through one private method, which stores the
 * status code in a field. That field is overwritten on every call, so getResponseCode reports only
 * the latest request.
 */
package com.sysavio.workflow.test.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Calls the workflow REST interface as one user (basic authentication) and keeps the response code
 * of the last request.
 */
public class RestClient {

    private static final Logger logger = Logger.getLogger(RestClient.class);

    private final String authorization;

    private int responseCode;

    public RestClient(String username, String password) {
        // The header value is built once, from "user:password" encoded in Base64, and sent with
        // every request.
        this.authorization = "Basic "
                + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public String getRestRequest(String path) throws IOException {
        return request("GET", path, null);
    }

    public String postRestRequest(String path, String body) throws IOException {
        return request("POST", path, body);
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the response body, or the error body when the server answers with an error code.
     */
    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Accept", "application/json");
            // Only POST passes a body; a GET sends no output and no content type.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the code sends the request and waits for the response status.
            responseCode = conn.getResponseCode();
            logger.debug(method + " " + path + " -> " + responseCode);
            // For codes of 400 and above the body is read from the error stream; that stream can
            // be null, which yields an empty string.
            InputStream in = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream is = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = is.read(b)) > 0;) {
                    buf.write(b, 0, n);
                }
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs even when reading fails, so the connection is always released.
            conn.disconnect();
        }
    }
}
