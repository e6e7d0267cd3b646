/*
 * Redirects requests that arrive through a portal port to the portal's hash-bookmark URL instead
 * of letting the page render directly. The Host header is checked against the configured ports. If
 * it matches, the static rule table is scanned for the first rule whose URL fragment appears in
 * the request and whose parameter is set, and the bookmark is built from that rule. Chrome,
 * Firefox and Edge get an HTTP redirect to /portal/#bookmark; other browsers get a small script
 * page. The portalRedirect and rwu parameters mark requests that pass through untouched.
 */
package com.sysavio.workflow.web.util;

import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.adaptor.conf.PluginConfigurationLoader;
import com.sysavio.workflow.core.util.Configuration;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PageRedirectFilter implements Filter {
	/**
	 * Parameter name appended to some bookmarks; any request carrying it is passed through without
	 * a redirect.
	 */
	private static final String SESSION_KEY = "rwu";
	/**
	 * Compared against the Host header with contains, so each entry keeps its leading colon.
	 */
	private List<String> portalPorts = Lists.newArrayList(":8443", ":8080");
	/**
	 * Each rule is {URL fragment to find in the request, parameter whose value goes into the
	 * bookmark, bookmark prefix, optional rwu flag}; rules are tried in this order and the first
	 * match wins.
	 */
	private static List<String[]> mapping = Lists.newArrayList();

	private static final Logger LOGGER = new TitleWoContextLogger(
			Logger.getLogger(PluginConfigurationLoader.class));

	static {
		mapping.add(new String[] {
				"/workOrderTask.do?method=getWorkOrderTask", "workOrderNo",
				"Workflow.Work Orders.Id=", "rwu" });

		mapping.add(new String[] {
				"/workOrderTask.do?method=getWorkOrderTaskByCreateId",
				"createId", "Workflow.Work Orders.CreateId=", "rwu" });

		mapping.add(new String[] {
				"/viewtemplate.do?method=selectTemplateDetails&inPortal=true",
				"templateName", "Workflow.Work Orders.Template.Name=" });

		mapping.add(new String[] {
				"/viewselectorkeys.do?method=getSelectorKeyDetails&page=All",
				"page", "Workflow.Work Orders.Template.Page=" });

		mapping.add(new String[] { "/workOrderSearch.do?method=getWorkOrderSearchPage&ref=Start",
				"ref", "Workflow.Work Orders.Search." });

		// Shares its URL fragment with the next rule: savedSearch is tried first, and param is
		// used only when savedSearch is blank.
		mapping.add(new String[] {
				"/workOrderSearch.do?method=getWorkOrdersBySearch",
				"savedSearch", "Workflow.Work Orders.Search.Preset=" });

		mapping.add(new String[] {
				"/workOrderSearch.do?method=getWorkOrdersBySearch", "param",
				"Workflow.Work Orders.Search.Advance=", "rwu" });
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String portValues = filterConfig.getInitParameter("PortalPorts");
		if (StringUtils.isNotBlank(portValues)) {
			// PortalPorts set to 9443,9080 replaces the defaults with :9443 and :9080; a blank or
			// missing value keeps :8443 and :8080.
			List<Integer> ports = Configuration.toIntList(portValues,
					Lists.newArrayList(8443, 8080));
			portalPorts.clear();
			for (Integer port : ports) {
				portalPorts.add(":" + port);
			}
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) resp;

		// Requests carrying portalRedirect=true, which the script page adds on reload, or any rwu
		// parameter go straight down the chain; otherwise the script reload would be intercepted
		// again.
		if (disableRedirect(request)) {
			chain.doFilter(req, resp);
			return;
		}

		final String requestURI = request.getRequestURI();
		final String originalUrl = requestURI + "?" + request.getQueryString();
		String hashBookmark = null;

		if (isFromPortal(request)) {
			hashBookmark = getBookmarkHash(request, originalUrl);
		}

		// An empty bookmark, meaning no portal port or no matching rule, lets the request continue
		// normally.
		if (StringUtils.isNotBlank(hashBookmark)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("redirect " + requestURI + " "
						+ request.getQueryString() + " to: " + hashBookmark);
			}
			String browserName = StringUtils.defaultString(request.getHeader("User-Agent"));

			if (browserName.contains("Chrome")
					|| browserName.contains("Firefox")
					|| browserName.contains("Edge")) {
				response.sendRedirect("/portal/#" + hashBookmark);

			} else {
				sendJSRedirect(response, originalUrl, hashBookmark);
			}
			return;
		}

		chain.doFilter(req, resp);
	}

	private void sendJSRedirect(HttpServletResponse response,
			String originalUrl, String hashBookmark) throws IOException {
		StringBuilder responseBody = new StringBuilder(200);
		responseBody.append("<html>\n<header>\n<script>\n");
		// At top level the page reloads the original URL with portalRedirect=true so this filter
		// lets it through; inside a frame it only changes the top window's hash. originalUrl
		// always contains ?, hence the & separator.
		responseBody.append("if (window.top == window.self) {\n");
		responseBody.append("    window.location.href='" + StringEscapeUtils.escapeJavaScript(originalUrl)
				+ "&portalRedirect=true';\n");
		responseBody.append("} else {\n");
		responseBody.append("    window.top.location.hash='" + StringEscapeUtils.escapeJavaScript(hashBookmark)
				+ "';\n");
		responseBody.append("} \n");
		responseBody.append("\n</script>\n</header>\n<body></body>\n</html>");

		HTTPResponseBuilder.create(response).addNoCacheHeader().addHTMLFileType().output(responseBody.toString());
	}

	private boolean disableRedirect(HttpServletRequest request) {
		return "true".equals(request.getParameter("portalRedirect"))
				|| request.getParameter(SESSION_KEY) != null;
	}

	private boolean isFromPortal(HttpServletRequest request) {
		String host = request.getHeader("Host");
		boolean portalSource = false;

		for (String port : portalPorts) {
			if (host.contains(port)) {
				portalSource = true;
				LOGGER.debug("Intercept the request to redirect: "
						+ request.getRequestURL() + request.getQueryString());
				break;
			}
		}

		return portalSource;
	}

	/**
	 * A request for /app/workOrderSearch.do?method=getWorkOrderSearchPage&ref=Start&pageSize=20
	 * matches the ref rule and yields Workflow.Work%20Orders.Search.Start&pageSize=20; with no
	 * match the result is empty.
	 */
	private String getBookmarkHash(HttpServletRequest request,
			String originalUrl) {
		StringBuilder url = new StringBuilder(100);

		for (String[] rules : mapping) {
			String matcherURL = rules[0];
			String searchedValue = request.getParameter(rules[1]);
			String hashKey = encodeParameter(rules[2]);

			// Both are required: the fragment, whose query part makes parameter order matter, must
			// appear in the request, and the rule's parameter must be non-blank.
			if (!originalUrl.contains(matcherURL)
					|| !StringUtils.isNotBlank(searchedValue)) {
				continue;
			}

			searchedValue = encodeParameter(searchedValue);
			url.append(hashKey + searchedValue);
			url.append(getPageInfo(request));
			url.append(getUrlRewriteKey(rules));
			break;
		}

		return url.toString();
	}

	private String encodeParameter(String queryString) {
		// Escapes for a URL path segment: spaces become %20 while characters such as = and & stay
		// literal.
		return UrlEscapers.urlPathSegmentEscaper().escape(queryString);
	}

	/**
	 * Carries paging into the bookmark: pageSize=20 and currentPageNo=3 add
	 * &pageSize=20&currentPageNo=3, and blank values are omitted.
	 */
	private String getPageInfo(HttpServletRequest request) {
		StringBuilder pageInf = new StringBuilder(20);
		String pageSize = request.getParameter("pageSize");
		String currentPageNo = request.getParameter("currentPageNo");

		if (StringUtils.isNotBlank(pageSize)) {
			pageInf.append("&pageSize=" + pageSize);
		}
		if (StringUtils.isNotBlank(currentPageNo)) {
			pageInf.append("&currentPageNo=" + currentPageNo);
		}

		return pageInf.toString();
	}

	/**
	 * Only four-element rules flagged rwu get &rwu= followed by System.nanoTime(), a value that
	 * differs on each call.
	 */
	private static String getUrlRewriteKey(String[] rules) {
		boolean needAddRewriteUrlKey = rules.length == 4
				&& SESSION_KEY.equals(rules[3]);

		if (needAddRewriteUrlKey) {
			return "&" + SESSION_KEY + "="
					+ System.nanoTime();
		}

		return "";
	}

	public void destroy() {

	}
}
