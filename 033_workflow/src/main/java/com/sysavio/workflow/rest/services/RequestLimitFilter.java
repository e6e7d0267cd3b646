/*
 * Limits how many requests pass through the filter chain at the same time. Each call raises a
 * shared in-flight counter under a lock and forwards the request only if the count before raising
 * was below the limit; otherwise it answers with status 429. The counter is lowered in finally.
 * The limit is 5 unless an init parameter sets it.
 */
package com.sysavio.workflow.rest.services;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RequestLimitFilter implements Filter {
    private static final Logger logger = Logger.getLogger(RequestLimitFilter.class);
    private static final String INVOCATION_LIMIT = "invocationLimit";
    private static final int SC_TOO_MANY_REQUESTS = 429;
    private int invocationLimit = 5;
    private int invocationCount = 0;
    private Object lock = new Object();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            boolean underInvocationLimit = false;
            synchronized (lock) {
                // The post-increment compares the old count, so with a limit of 5 the sixth
                // overlapping request sees 5 and is rejected.
                underInvocationLimit = invocationCount++ < invocationLimit;
            }
            if (underInvocationLimit)
                chain.doFilter(request,response);
            else {
                logger.debug("Invocation limit is reached. invocationLimit: " + invocationLimit + " invocationCount: " + invocationCount);
                ((HttpServletResponse)response).sendError(SC_TOO_MANY_REQUESTS);
            }
        } finally {
            // Every request increments the count, so every request releases it, rejected ones included
            synchronized (lock) {
                invocationCount--;
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // A non-numeric value makes parseInt throw NumberFormatException, so init fails.
        if (filterConfig.getInitParameter(INVOCATION_LIMIT) != null)
            invocationLimit = Integer.parseInt(filterConfig.getInitParameter(INVOCATION_LIMIT));

    }

    @Override
    public void destroy() {}
}
