package com.sysavio.workflow.web.metrics;

import com.sysavio.workflow.core.service.Cluster;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.Samples;
import com.sysavio.workflow.monitor.UpdateTimingCallable;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.io.IOException;

import javax.management.JMException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TimingFilter implements Filter {
    public void doFilter(ServletRequest sreq, ServletResponse sres,
                         FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = ((HttpServletRequest)sreq);
        String servletPath = request.getServletPath();
        // Only servlet paths ending in "do" are timed. All other requests pass straight through
        // the chain.
        if (!servletPath.endsWith("do")) {
            chain.doFilter(sreq, sres);
            return;
        }

        String uri = request.getRequestURI();
        String qs = request.getQueryString();
        // The query string is appended so that the id lookup sees the full request.
        if (qs != null) {
            uri += "?" + qs;
        }

        // Exceptions from the id lookup and from recording the sample are ignored; an exception
        // thrown by the downstream chain is passed on.
        boolean chained = false;
        boolean completed = false;
        try {
            // Collect statistics only for servlet requests, no static content
            String id = RequestURLMap.getRequestId(uri);
            long start = System.currentTimeMillis();
            chained = true;
            chain.doFilter(sreq, sres);
            completed = true;
            // Servlet processing is complete
            long delay = System.currentTimeMillis() - start;
            Logger.getLogger(TimingFilter.class).debug(uri + " (" + id + ") time " + delay);

            // Record the time of processing the request
            if (id != null) {
                // The master records the sample locally. Any other node forwards it to the master
                // through the scheduler.
                if (Cluster.isMaster()) {
                    Samples.addSample(id, delay);
                } else {
                    // This is a viewer, send the sample to master
                    sendTiming(id, delay);
                }
            }
        } catch (JMException e) {
            if (!chained) {
                chain.doFilter(sreq, sres);
            }
        } catch (IOException e) {
            if (!chained) {
                chain.doFilter(sreq, sres);
            } else if (!completed) {
                throw e;
            }
        } catch (Exception e) {
            if (!chained) {
                chain.doFilter(sreq, sres);
            } else if (!completed) {
                if (e instanceof ServletException) {
                    throw (ServletException) e;
                }
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new ServletException(e);
            }
        }
    }

    /**
     * Send the command to update timing on master for this request
     * @param id Request identifier
     * @param delay Delay in millis
     */
    private void sendTiming(String id, long delay) {
        // The scheduler is looked up by the name "timing-monitor" on every call.
        ISchedulerService<Void> scheduler = ServiceRegistry.getDefault().lookup("timing-monitor");
        UpdateTimingCallable callable = new UpdateTimingCallable(id, delay);
        scheduler.schedule(callable);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
