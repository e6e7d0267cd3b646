/*
 * Limits how many requests pass this filter at the same time to invocationLimit (5 unless the
 * "invocationLimit" init parameter sets it), answering 429 to the rest. Every request increments
 * the shared counter under a lock on entry and decrements it in finally, so the counter tracks
 * in-flight requests, rejected ones included.
 */
package com.sysavio.workflow.rest.services;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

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

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(RequestLimitFilter.class));

    private static final String INVOCATION_LIMIT = "invocationLimit";
    private static final int SC_TOO_MANY_REQUESTS = 429;
    private int invocationLimit = 5;
    private int invocationCount = 0;
    private Object lock = new Object();

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        
        try {
            boolean underInvocationLimit = false;
            synchronized (lock) {
                // Post-increment compares the old value: with limit 5, counts 0 to 4 pass and the
                // sixth concurrent request sees 5 and is rejected.
                underInvocationLimit = invocationCount++ < invocationLimit;
            }
            if (underInvocationLimit) {
                chain.doFilter(req, res);
            } else {
                logger.debug("Invocation limit is reached. invocationLimit: " + invocationLimit + " invocationCount: "
                        + invocationCount);
                ((HttpServletResponse) res).sendError(SC_TOO_MANY_REQUESTS);
            }
        } finally {
            // Runs on both paths because the increment above happened unconditionally, keeping the
            // counter balanced.
            synchronized (lock) {
                --invocationCount;
            }
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (filterConfig.getInitParameter(INVOCATION_LIMIT) != null) {
            // A non-numeric value throws NumberFormatException out of init.
            invocationLimit = Integer.parseInt(filterConfig.getInitParameter(INVOCATION_LIMIT));
        }
    }

    @Override
    public void destroy() {
    }

}
