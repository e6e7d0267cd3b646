// Stand-in for com.mediakind.neptune.common.http.CommonHttpClient (MediaKind Neptune common library, not on any
// registry): sends real HTTP(S) requests through Apache HttpClient 4.5, with connect and read time-outs, the
// certificate check that SSLMode names, an optional SimpleRetryPolicy, and the current thread's title / work-order
// context as request headers. Every answer, whatever its status, comes back as a ResponseEntity; a server that can't
// be reached (after the retries) raises the unchecked RequestException.
package com.mediakind.neptune.common.http;

import com.mediakind.neptune.common.http.exception.RequestException;
import com.mediakind.neptune.common.http.retry.SimpleRetryPolicy;
import com.mediakind.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class CommonHttpClient {

    /** Headers that carry the current thread's TitleWorkOrderContext, when the caller did not set them. */
    public static final String HEADER_TITLE_ID = "X-Title-Id";
    public static final String HEADER_WORK_ORDER_ID = "X-Work-Order-Id";
    public static final String HEADER_PARENT_WORK_ORDER_ID = "X-Parent-Work-Order-Id";
    public static final String HEADER_PROVIDER_ID = "X-Provider-Id";

    public static final int DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;

    private static final Logger LOGGER = Logger.getLogger(CommonHttpClient.class);

    private final int connectionTimeOut;
    private final int socketTimeOut;
    private final SSLMode sslMode;
    private final SimpleRetryPolicy retryPolicy;
    private final CloseableHttpClient client;

    protected CommonHttpClient(CommonHttpClientBuilder builder) {
        this.connectionTimeOut = builder.connectionTimeOut;
        this.socketTimeOut = builder.socketTimeOut;
        this.sslMode = builder.sslMode;
        this.retryPolicy = builder.retryPolicy;
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionTimeOut)
                .setConnectionRequestTimeout(connectionTimeOut)
                .setSocketTimeout(socketTimeOut)
                .build();
        HttpClientBuilder hb = HttpClients.custom().setDefaultRequestConfig(config).disableAutomaticRetries()
                .useSystemProperties();
        if (sslMode == SSLMode.ACCEPT_ALL) {
            try {
                SSLContext ctx = SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
                hb.setSSLSocketFactory(new SSLConnectionSocketFactory(ctx, NoopHostnameVerifier.INSTANCE));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("cannot set up an accept-all SSL context", e);
            }
        }
        this.client = hb.build();
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public int getSocketTimeOut() {
        return socketTimeOut;
    }

    public SSLMode getSslMode() {
        return sslMode;
    }

    public SimpleRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * Sends one request and returns the answer, whatever its status. With a retry policy, a failure to reach the
     * server or a 5xx / 429 answer is tried again after the policy's pause, up to its count; the last answer is
     * returned.
     *
     * @param url     the full URL
     * @param body    the request body (POST, PUT, PATCH); null for none
     * @param method  the request method
     * @param headers request headers; may be null
     * @throws RequestException when the server could not be reached on the last attempt
     */
    public ResponseEntity sendHttpRequest(String url, String body, HttpMethod method, Map<String, String> headers) {
        int attempt = 0;
        while (true) {
            attempt++;
            try {
                ResponseEntity response = execute(url, body, method, headers);
                if (retryPolicy != null && retryPolicy.isRetryableStatus(response.getStatusCode())
                        && retryPolicy.canRetry(attempt)) {
                    LOGGER.warn(String.format("%s %s answered %d (attempt %d); retrying in %d ms", method, url,
                            response.getStatusCode(), attempt, retryPolicy.getIntervalMillis()));
                    if (retryPolicy.backOff()) {
                        continue;
                    }
                }
                return response;
            } catch (IOException e) {
                if (retryPolicy != null && retryPolicy.canRetry(attempt)) {
                    LOGGER.warn(String.format("%s %s failed (attempt %d): %s; retrying in %d ms", method, url, attempt,
                            e, retryPolicy.getIntervalMillis()));
                    if (retryPolicy.backOff()) {
                        continue;
                    }
                }
                throw new RequestException(String.format("%s %s failed: %s", method, url, e.getMessage()), e);
            }
        }
    }

    /**
     * @throws RequestException when the answer's status is not 2xx
     */
    public void validateResponse(ResponseEntity response) {
        if (response == null) {
            throw new RequestException("no response");
        }
        if (!response.isSuccessful()) {
            throw new RequestException("HTTP " + response.getStatusCode() + ": " + response.getBody(),
                    response.getStatusCode());
        }
    }

    private ResponseEntity execute(String url, String body, HttpMethod method, Map<String, String> headers)
            throws IOException {
        RequestBuilder rb = RequestBuilder.create(method.name()).setUri(url);
        String contentType = null;
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() == null || h.getValue() == null) {
                    continue;
                }
                if ("Content-Type".equalsIgnoreCase(h.getKey())) {
                    contentType = h.getValue();
                }
                rb.addHeader(h.getKey(), h.getValue());
            }
        }
        addContextHeaders(rb, headers);
        if (body != null) {
            ContentType ct = contentType == null ? ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)
                    : ContentType.parse(contentType);
            if (ct.getCharset() == null) {
                ct = ct.withCharset(StandardCharsets.UTF_8);
            }
            rb.setEntity(new StringEntity(body, ct));
        }
        HttpUriRequest request = rb.build();
        if (body != null && !(request instanceof HttpEntityEnclosingRequestBase)) {
            LOGGER.debug("body ignored for " + method);
        }
        LOGGER.debug(method + " " + url);
        try (CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            String text = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            Map<String, String> responseHeaders = new LinkedHashMap<>();
            for (Header h : response.getAllHeaders()) {
                responseHeaders.put(h.getName(), h.getValue());
            }
            return new ResponseEntity(response.getStatusLine().getStatusCode(), text, responseHeaders);
        }
    }

    private static void addContextHeaders(RequestBuilder rb, Map<String, String> headers) {
        TitleWorkOrderContext ctx = TitleWorkOrderContextHolder.getTitleWorkOrderContext();
        addIfAbsent(rb, headers, HEADER_TITLE_ID, ctx.getTitleId());
        addIfAbsent(rb, headers, HEADER_WORK_ORDER_ID, ctx.getWorkOrderId());
        addIfAbsent(rb, headers, HEADER_PARENT_WORK_ORDER_ID, ctx.getParentWorkOrderId());
        addIfAbsent(rb, headers, HEADER_PROVIDER_ID, ctx.getProviderId());
    }

    private static void addIfAbsent(RequestBuilder rb, Map<String, String> headers, String name, String value) {
        if (value != null && (headers == null || !headers.containsKey(name))) {
            rb.addHeader(name, value);
        }
    }

    /** Closes the connections this client holds. */
    public void close() throws IOException {
        client.close();
    }

    public static class CommonHttpClientBuilder {

        private int connectionTimeOut = DEFAULT_CONNECTION_TIMEOUT;
        private int socketTimeOut = DEFAULT_SOCKET_TIMEOUT;
        private SSLMode sslMode = SSLMode.CERT;
        private SimpleRetryPolicy retryPolicy;

        /** Connect time-out in milliseconds. */
        public CommonHttpClientBuilder connectionTimeOut(int millis) {
            this.connectionTimeOut = millis;
            return this;
        }

        /** Read time-out in milliseconds. */
        public CommonHttpClientBuilder socketTimeOut(int millis) {
            this.socketTimeOut = millis;
            return this;
        }

        public CommonHttpClientBuilder sslMode(SSLMode mode) {
            this.sslMode = mode;
            return this;
        }

        public CommonHttpClientBuilder retryPolicy(SimpleRetryPolicy policy) {
            this.retryPolicy = policy;
            return this;
        }

        public CommonHttpClient build() {
            return new CommonHttpClient(this);
        }
    }
}
