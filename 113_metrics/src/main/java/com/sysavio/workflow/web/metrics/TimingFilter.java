/*
 * Times requests whose servlet path ends in "do" and passes all others straight through. For a
 * timed request, the URL with its query string is mapped to an id, and the chain runs between two
 * clock readings. The elapsed milliseconds are logged at debug level, and recorded under the id
 * when it is non-null. The chained and completed flags let the catch blocks tell whether the chain
 * has yet to run or has itself failed.
 */
package com.sysavio.workflow.web.metrics;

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
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) sreq;
		String path = request.getServletPath();
		// Any path ending in these two letters matches, such as "/list.do" or "/undo".
		if (!path.endsWith("do")) {
			chain.doFilter(sreq, sres);
			return;
		}
		String url = request.getRequestURI();
		String query = request.getQueryString(); 
		if (query != null) {
			url += "?" + query;
		}
		// Exceptions from the id lookup and from recording the sample are ignored; an exception
		// thrown by the downstream chain is passed on.
		boolean chained = false;
		boolean completed = false;
		try {
			String id = RequestURLMap.getRequestId(url);

			long start = System.currentTimeMillis();
			// Set before the call so a failing chain is never run twice; completed is set after it
			// so errors from logging or recording are swallowed.
			chained = true;
			chain.doFilter(sreq, sres);
			completed = true;
			long time = System.currentTimeMillis() - start;
			
			Logger.getLogger(TimingFilter.class).debug(url + " (" + id + ") time " + time);

			if (id != null)
				Requests.addRequest(id, time);
		}
		catch (JMException e) {
			if (!chained) {
				chain.doFilter(sreq, sres);
			}
		}
		catch (IOException e) {
			if (!chained) {
				chain.doFilter(sreq, sres);
			} else if (!completed) {
				throw e;
			}
		}
		catch (Exception e) {
			if (!chained) {
				chain.doFilter(sreq, sres);
			} else if (!completed) {
				if (e instanceof ServletException) {
					throw (ServletException) e;
				}
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				// Other checked exceptions are wrapped because doFilter may only throw IOException
				// and ServletException.
				throw new ServletException(e);
			}
		}
	}

	public void init(FilterConfig fc) throws ServletException {
	}

	public void destroy() {
	}

}
