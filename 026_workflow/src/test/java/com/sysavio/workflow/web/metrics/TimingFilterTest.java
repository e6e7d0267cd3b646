package com.sysavio.workflow.web.metrics;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * A console request that fails behind the timing filter still fails for the container: the
 * filter times it, and does not answer it as an empty success.
 */
public class TimingFilterTest {

	@Test
	public void failingActionReachesTheContainer() throws Exception {
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getServletPath": return "/workOrderSearch.do";
					case "getRequestURI": return "/workflow/workOrderSearch.do";
					default: return null;
					}
				});
		ServletException failure = new ServletException("action failed");
		try {
			new TimingFilter().doFilter(request, null, (req, res) -> {
				throw failure;
			});
			fail("the failure was swallowed");
		} catch (ServletException e) {
			assertSame(failure, e);
		}
	}
}
