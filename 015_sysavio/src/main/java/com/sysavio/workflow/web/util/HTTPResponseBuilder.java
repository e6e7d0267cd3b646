/*
 * Wraps one servlet response in a fluent builder: create makes the builder, each add method sets
 * headers on that response and returns the same builder so calls chain, and output writes the body
 * last. The content-type setters share contentType, which adds the UTF-8 charset to every type.
 */
package com.sysavio.workflow.web.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

/**
 * Sets the content type and the caching headers of a response and writes its text body, e.g.
 * HTTPResponseBuilder.create(response).addNoCacheHeader().addXMLFileType().output(xml).
 */
public class HTTPResponseBuilder {

    /**
     * Added after each media type, e.g. "text/xml" becomes "text/xml; charset=UTF-8".
     */
    private static final String CHARSET = "; charset=UTF-8";

    private final HttpServletResponse response;

    /**
     * Private so that instances come only from create, which keeps the chained call style.
     */
    private HTTPResponseBuilder(HttpServletResponse response) {
        this.response = response;
    }

    public static HTTPResponseBuilder create(HttpServletResponse response) {
        return new HTTPResponseBuilder(response);
    }

    public HTTPResponseBuilder addNoCacheHeader() {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        return this;
    }

    /**
     * Lets clients keep the response for the given time.
     */
    public HTTPResponseBuilder addCacheHeader(long duration, TimeUnit unit) {
        // Both headers come from the same duration, e.g. 5 MINUTES gives max-age=300 and an
        // Expires of now plus 300000 ms.
        long seconds = unit.toSeconds(duration);
        response.setHeader("Cache-Control", "max-age=" + seconds);
        response.setDateHeader("Expires", System.currentTimeMillis() + unit.toMillis(duration));
        return this;
    }

    public HTTPResponseBuilder addEtag(String etag) {
        // The value is wrapped in double quotes, the quoted form entity tags take in HTTP.
        response.setHeader("ETag", "\"" + etag + "\"");
        return this;
    }

    public HTTPResponseBuilder addJSFileType() {
        return contentType("application/javascript");
    }

    public HTTPResponseBuilder addHTMLFileType() {
        return contentType("text/html");
    }

    public HTTPResponseBuilder addXMLFileType() {
        return contentType("text/xml");
    }

    public HTTPResponseBuilder addPlainTextFileType() {
        return contentType("text/plain");
    }

    public HTTPResponseBuilder addJSONSFileType() {
        return contentType("application/json");
    }

    private HTTPResponseBuilder contentType(String type) {
        response.setContentType(type + CHARSET);
        return this;
    }

    /**
     * Writes the body and flushes the response.
     */
    public void output(String content) throws IOException {
        // Content type must be set before this call, since a charset set after getWriter no longer
        // changes the writer's encoding; the writer is flushed but left open.
        PrintWriter out = response.getWriter();
        out.print(content);
        out.flush();
    }
}
