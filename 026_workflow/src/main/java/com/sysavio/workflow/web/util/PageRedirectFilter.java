/*
 * Redirects pages reached on a portal port to a bookmark in the portal's URL hash. Only requests
 * whose Host header contains one of the port suffixes in portalPorts are checked. The first
 * mapping rule whose URL fragment appears in the path plus query, and whose named parameter is
 * non-blank, builds the bookmark from the rule's key, the escaped parameter value, any paging
 * parameters and, for some rules, an rwu value. Browsers whose User-Agent contains Chrome, Firefox
 * or Edge get an HTTP redirect to /portal/#bookmark; the rest get a script page. A request
 * carrying portalRedirect=true or an rwu parameter goes down the chain unchanged, which keeps a
 * redirected page from being redirected again.
 */
package com.sysavio.workflow.web.util;

import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;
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
	 * Serves two roles: it is the request parameter whose presence turns redirecting off, and a
	 * rule's optional fourth element equal to it makes getUrlRewriteKey append an rwu value.
	 */
	private static final String SESSION_KEY = "rwu";
	/**
	 * Kept with a leading colon so that isFromPortal can search the Host header for them, e.g.
	 * "example:8443" contains ":8443"; init may replace these defaults.
	 */
	private List<String> portalPorts = Lists.newArrayList(":8443", ":8080");
	/**
	 * Each rule is {URL fragment, request parameter name, bookmark key prefix, optional
	 * SESSION_KEY}. Rules are tried in list order and the first match wins.
	 */
	private static List<String[]> mapping = Lists.newArrayList();
	/**
	 * Log output goes to the PluginConfigurationLoader logger category, not to this class's.
	 */
	private static final Logger LOGGER = Logger
			.getLogger(PluginConfigurationLoader.class);
	static {
		mapping.add(new String[] {
				"/workOrderTask.do?method=getWorkOrderTask",
				"workOrderNo", "Workflow.Work Orders.Id=", SESSION_KEY });
		mapping.add(new String[] {
				"/workOrderTask.do?method=getWorkOrderTaskByCreateId",
				"createId",
				"Workflow.Work Orders.CreateId=", SESSION_KEY });
		mapping.add(new String[] {
				"/viewtemplate.do?method=selectTemplateDetails&inPortal=true",
				"templateName",
				"Workflow.Work Orders.Template.Name=" });
		
		// only the "All" selector tab is handled here
		mapping.add(new String[] {
				"/viewselectorkeys.do?method=getSelectorKeyDetails&page=All",
				"page",
				"Workflow.Work Orders.Template.Page="});
		mapping.add(new String[] {
				"/workOrderSearch.do?method=getWorkOrderSearchPage&ref=Start",
				"ref",
				"Workflow.Work Orders.Search."});

		// Shares its URL fragment with the next rule, so a request carrying savedSearch is handled
		// here and the param rule is used only when savedSearch is blank.
		mapping.add(new String[] {
				"/workOrderSearch.do?method=getWorkOrdersBySearch",
				"savedSearch",
				"Workflow.Work Orders.Search.Preset="});

		mapping.add(new String[] {
				"/workOrderSearch.do?method=getWorkOrdersBySearch",
				"param",
				"Workflow.Work Orders.Search.Advance=", SESSION_KEY });


	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;

		if (disableRedirect(request)) {
			chain.doFilter(req, resp);
			return;
		}

		String requestURI = request.getRequestURI();
		// The query is kept because every rule fragment includes query parameters that must be
		// found by a substring test.
		String originalUrl = requestURI + "?" + request.getQueryString();
		String hashBookmark = null;
		// Requests not on a portal port leave hashBookmark null and fall through to the chain.
		if (isFromPortal(request)) {
			hashBookmark = getBookmarkHash(request, originalUrl);
		}

		// getBookmarkHash returns an empty string when no rule matches, so blank means no
		// redirect.
		if (StringUtils.isNotBlank(hashBookmark)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug( "redirect " + requestURI + " "
						+ request.getQueryString() + " to: "
						+ hashBookmark);
			}

			// A missing User-Agent header becomes "" and so takes the script path.
			String browserName = StringUtils.defaultString(request.getHeader("User-Agent"));
			if (browserName.contains("Chrome")||browserName.contains("Firefox")||browserName.contains("Edge"))
			{
				response.sendRedirect("/portal/#" + hashBookmark);
			} else {
				sendJSRedirect(response, originalUrl, hashBookmark);
			}

			// The chain is not called after a redirect, so the original page is never rendered.
			return;
		} else {
			chain.doFilter(req, resp);
		}

	}

	private void sendJSRedirect(HttpServletResponse response,
			String originalUrl, String hashBookmark) throws IOException {
		StringBuilder responseBody = new StringBuilder(200);

		responseBody.append("<html>\n<header>\n<script>\n");
		// A page opened directly reloads itself with portalRedirect=true, which makes
		// disableRedirect pass it through. A page inside a frame sets the hash of the top window
		// instead. Appending "&" is valid because originalUrl always contains "?".
		responseBody.append("if (window.top == window.self) {\n");
		responseBody
				.append("    window.location.href='"
						+ StringEscapeUtils.escapeJavaScript(originalUrl)
						+ "&portalRedirect=true"
						+ "';\n");// avoid loop redirecting to portal url
		responseBody.append("} else {\n");
		responseBody.append("    window.top.location.hash='"
				+ StringEscapeUtils.escapeJavaScript(hashBookmark)
				+ "';\n");

		responseBody.append("} \n");
		responseBody.append("\n</script>\n</header>\n<body></body>\n</html>");
		HTTPResponseBuilder.create(response).addNoCacheHeader()
				.addHTMLFileType().output(responseBody.toString());
	}

	private boolean disableRedirect(HttpServletRequest request) {

		return "true"
				.equals(request
						.getParameter("portalRedirect"))
				|| request.getParameter(SESSION_KEY) != null;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		String portValues = filterConfig
				.getInitParameter("PortalPorts");
		// A blank init parameter keeps the defaults. Otherwise the list is cleared and each parsed
		// port, e.g. 9443, is stored as ":9443".
		if (StringUtils.isNotBlank(portValues)) {
			List<Integer> ports = Configuration.toIntList(
					portValues, Lists
							.newArrayList(8443, 8080));
			portalPorts.clear();
			for (Integer port : ports) {
				portalPorts.add(":" + port);
			}
		}

	}

	private boolean isFromPortal(HttpServletRequest request) {
		// The test is a substring match on the Host header, and the first port found decides.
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

	private String getBookmarkHash(HttpServletRequest request,
			String originalUrl) {
		StringBuilder url = new StringBuilder(100);
		for (String[] rules : mapping) {
			String matcherURL = rules[0];
			String searchedValue = request.getParameter(rules[1]);
			// The path-segment escaper turns spaces in the key into %20, e.g.
			// "Workflow.Work%20Orders.Id=".
			String hashKey = encodeParameter(rules[2]);
			if (originalUrl.contains(matcherURL)
					&& StringUtils.isNotBlank(searchedValue)) {
				searchedValue = encodeParameter(searchedValue);
				// For example, the first rule with workOrderNo=123 and pageSize=20 gives
				// "Workflow.Work%20Orders.Id=123&pageSize=20&rwu=" followed by a nanoTime value.
				url.append(hashKey + searchedValue);
				url.append(getPageInfo(request));
				url.append(getUrlRewriteKey(rules));
				break;
			}
		}

		return url.toString();
	}

	private String encodeParameter(String queryString) {
		return UrlEscapers.urlPathSegmentEscaper().escape(queryString);
	}

	private String getPageInfo(HttpServletRequest request) {
		StringBuilder pageInf = new StringBuilder(20);
		String pageSize = request.getParameter("pageSize");
		String currentPageNo = request.getParameter("currentPageNo");
		if (StringUtils.isNotBlank(pageSize)) {
			// pageSize and currentPageNo are appended as received, without escaping.
			pageInf.append("&pageSize=" + pageSize);
		}
		if (StringUtils.isNotBlank(currentPageNo)) {
			pageInf.append("&currentPageNo=" + currentPageNo);
		}
		return pageInf.toString();
	}
	private static String getUrlRewriteKey(String[] rules){
		// Only rules with a fourth element equal to SESSION_KEY get the key. System.nanoTime gives
		// a value that changes from call to call.
		boolean needAddRewriteUrlKey=rules.length==4 && SESSION_KEY.equals(rules[3]);
		if(needAddRewriteUrlKey){
			return "&rwu="+ System.nanoTime();
		}
		return "";
	}
}
