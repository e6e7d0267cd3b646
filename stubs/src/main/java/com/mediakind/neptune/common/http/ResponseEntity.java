// Stand-in for com.mediakind.neptune.common.http.ResponseEntity (MediaKind Neptune common library, not on any
// registry): the status, headers and body text of one HTTP answer that CommonHttpClient received.
package com.mediakind.neptune.common.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseEntity {

    private final int statusCode;
    private final String body;
    private final Map<String, String> headers;

    public ResponseEntity(int statusCode, String body) {
        this(statusCode, body, Collections.<String, String>emptyMap());
    }

    public ResponseEntity(int statusCode, String body, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The body as text; an empty string when the answer had none. */
    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The value of a header, matched without regard to case; null when absent. */
    public String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public boolean isSuccessful() {
        return statusCode / 100 == 2;
    }

    @Override
    public String toString() {
        return "ResponseEntity[status=" + statusCode + ", body=" + body + "]";
    }
}
