/*
 * A servlet filter that times each request whose servlet path ends in "do" and logs the elapsed
 * milliseconds. When the full URL maps to a request id, the master node records the time as a
 * local sample. Other nodes schedule an UpdateTimingCallable on the "timing-monitor" service
 * instead. Requests with other paths pass through untimed.
 */
package com.sysavio.workflow.web.metrics;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.google.common.base.Stopwatch;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.monitor.Samples;
import com.sysavio.workflow.monitor.UpdateTimingCallable;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This filter resource intercepts all requests to '*.do' and records the request
 * time, locally on the master node or through the timing monitor otherwise. We
 * intercept everything ending with 'do' to filter out direct references to JSP
 * pages which do not belong to specific actions.
 */
public class TimingFilter implements Filter {
  private IClusterService clusterService;
  
  @Override
  public void doFilter(ServletRequest servletRequest,
      ServletResponse servletResponse, FilterChain chain) throws IOException,
      ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    String path = request.getServletPath();
    // The test is only that the path ends in "do", so any path with that suffix is timed.
    if (!path.endsWith("do")) {
      chain.doFilter(servletRequest, servletResponse);
      return;
    }
    // The query string is appended so the id lookup sees the full request URL.
    String url = request.getRequestURI();
    String query = request.getQueryString();
    if (query != null) {
      url += "?" + query;
    }
    String id = RequestURLMap.getRequestId(url);
    Stopwatch stopwatch = Stopwatch.createStarted();
    // If the chain throws, the exception leaves before the stopwatch stops, and no timing is
    // recorded.
    chain.doFilter(servletRequest, servletResponse);
    stopwatch.stop();
    try {
      long time = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      Logger.getLogger(TimingFilter.class).debug(url + " (" + id + ") time " + time);
      // URLs with no mapped id are only logged and never recorded.
      if (id != null) {
        if (getClusterService().isMaster()) {
          Samples.addSample(id, time);
        } else {
          sendTiming(id, time);
        }
      }
    } catch (JMException | IOException e) {
    } catch (Exception e) {
    }    
  }
  
  private void sendTiming(String id, long delay) {
    @SuppressWarnings("unchecked")
    IDistributedSchedulerService<Void> executor = (IDistributedSchedulerService<Void>) ServiceRegistry.getDefault().lookup("timing-monitor");
    UpdateTimingCallable callable = new UpdateTimingCallable(id, delay);
    executor.schedule(callable);
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  /**
   * Looks up the cluster service on first use and reuses it afterwards.
   */
  private IClusterService getClusterService() {
    if (clusterService == null) {
      clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
    }
    return clusterService;
  }
  
}
