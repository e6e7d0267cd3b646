/*
 * Drives WorkflowOAuthFilter through a full login with hand-built servlet objects and a local JDK
 * HttpServer that answers both the provider's token check and the user service. startProvider
 * starts the server on a free port, writes its base URL into conf/workflow/service.properties
 * under a temp product dir and points the product-dir system property there; stopProvider undoes
 * both. The test sends four requests that share one session map: unauthenticated, bad token, good
 * token and a follow-up, then logs out. Request, session, response and filter config are dynamic
 * proxies whose calls read and write plain maps.
 */
package com.sysavio.workflow.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.sun.net.httpserver.HttpServer;
import com.sysavio.workflow.rest.services.ActionsResource;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Log in through the SSO filter against a local provider and user service, use the login with the
 * REST services, log out.
 */
public class WorkflowOAuthFilterTest {

    private HttpServer provider;
    private File productDir;

    @Before
    public void startProvider() throws Exception {
        // Port 0 lets the OS pick a free port, read back from getAddress when the base URL is
        // written.
        provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with a user and scope only when the query carries access_token=good; any other
        // token gets an error body.
        provider.createContext("/provider/oauth/check_token", exchange -> answer(exchange,
                exchange.getRequestURI().getQuery().contains("access_token=good")
                        ? "{\"user_name\":\"alice\",\"scope\":[\"read\"]}" : "{\"error\":\"invalid_token\"}"));
        // Gives alice only the view role, whatever the request asks.
        provider.createContext("/cms/services/users/self", exchange -> answer(exchange,
                "{\"usersAndRoles\":[{\"userName\":\"alice\",\"roleSets\":[\"WorkOrderManagement_View\"]}]}"));
        // Any other path gets 200 with no body rather than 404.
        provider.createContext("/", exchange -> answer(exchange, ""));
        provider.start();
        productDir = Files.createTempDirectory("product").toFile();
        File conf = new File(productDir, "conf/workflow");
        conf.mkdirs();
        try (FileWriter w = new FileWriter(new File(conf, "service.properties"))) {
            w.write("neptune_base_url=http://127.0.0.1:" + provider.getAddress().getPort() + "\n");
        }
        System.setProperty("com.sysavio.cms.product.dir", productDir.getPath());
    }

    @After
    public void stopProvider() {
        provider.stop(0);
        // Cleared so later tests in the same JVM don't see this temp dir.
        System.clearProperty("com.sysavio.cms.product.dir");
    }

    @Test
    public void loginGivesTheRestServicesTheUserWithItsRoles() throws Exception {
        WorkflowOAuthFilter filter = new WorkflowOAuthFilter();
        Map<String, String> init = new HashMap<>();
        init.put("neptune_sso_oauth2_client_id", "workflow");
        init.put("neptune_sso_oauth2_client_secret", "s3cret");
        init.put("neptune_sso_oauth2_provider_path", "provider/oauth/authorize");
        init.put("neptune_sso_oauth2_validate_path", "provider/oauth/check_token");
        init.put("exclude_url_patterns", "health,axis/.*");
        init.put("component_name", "workflow");
        filter.init(proxy(FilterConfig.class, init));
        Map<String, Object> session = new HashMap<>();
        // Counts calls into the chain; an array because the lambda can only capture effectively
        // final locals.
        int[] chained = new int[1];
        FilterChain chain = (req, res) -> chained[0]++;

        // Not logged in: sent to the provider's login page.
        Map<String, Object> response = new HashMap<>();
        filter.doFilter(request("/workOrderSearch.do", null, session), proxy(HttpServletResponse.class, response), chain);
        // The expected redirect goes to the provider's authorize path with the client id and a
        // redirect_uri back to the app.
        assertTrue(((String) response.get("redirect")).startsWith(
                "http://wf.example:8080/provider/oauth/authorize?client_id=workflow&redirect_uri="));
        // The client secret must not reach the browser; the URL itself is the failure message.
        assertFalse((String) response.get("redirect"), ((String) response.get("redirect")).contains("s3cret"));
        // An unauthenticated request must not be passed on.
        assertEquals(0, chained[0]);

        // A token the provider refuses is no login.
        response.clear();
        filter.doFilter(request("/workOrderSearch.do", "bad", session), proxy(HttpServletResponse.class, response), chain);
        assertTrue(((String) response.get("redirect")).contains("/provider/oauth/authorize"));
        // A refused token leaves no user in the shared session.
        assertNull(session.get("USER"));

        // The provider's callback with a valid token: the user is kept and sent back.
        response.clear();
        filter.doFilter(request("/workOrderSearch.do", "good", session), proxy(HttpServletResponse.class, response), chain);
        // With a good token the filter redirects to the original URL, token included, and keeps
        // the user name in the session.
        assertEquals("http://wf.example/workflow/workOrderSearch.do?access_token=good", response.get("redirect"));
        assertEquals("alice", session.get("USER"));

        // Next request: passed on, with the user and its roles where the REST services read them.
        HttpServletRequest next = request("/v1/workflow/process/7", null, session);
        filter.doFilter(next, proxy(HttpServletResponse.class, new HashMap<>()), chain);
        assertEquals(1, chained[0]);
        // The filter puts the principal on the request under this attribute, where the REST
        // services read it.
        NeptunePrincipal principal = (NeptunePrincipal) next.getAttribute("neptune_sso_oauth2_principal");
        assertNotNull(principal);
        assertEquals("alice", principal.getName());
        assertTrue(principal.hasRole("WorkOrderManagement_View"));
        // With only the view role, this call on the same request is expected to answer 403.
        assertEquals(403, new ActionsResource().process(next, 1, "7").getStatus());

        // Log out.
        new Logout().doGet(next, proxy(HttpServletResponse.class, new HashMap<>()));
        // Logout must remove the principal from the session and invalidate it.
        assertFalse(session.containsKey("neptune_sso_oauth2_principal"));
        assertEquals(Boolean.TRUE, session.get("invalidated"));
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Each request gets a fresh attribute map, but its session proxy wraps the shared map, so
     * login state carries from one request to the next.
     */
    private static HttpServletRequest request(String path, String token, Map<String, Object> sessionState) {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = proxy(HttpSession.class, sessionState);
        return (HttpServletRequest) Proxy.newProxyInstance(WorkflowOAuthFilterTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getSession": return session;
                    case "getServletPath": return path;
                    case "getScheme": return "http";
                    case "getServerName": return "wf.example";
                    case "getRequestURL": return new StringBuffer("http://wf.example/workflow" + path);
                    // The token is offered both as query string and as the access_token parameter.
                    case "getQueryString": return token == null ? null : "access_token=" + token;
                    case "getParameter": return "access_token".equals(a[0]) ? token : null;
                    case "getAttribute": return attributes.get(a[0]);
                    case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                    // Any other method gets null.
                    default: return null;
                    }
                });
    }

    /** Servlet objects as plain maps: init parameters, session attributes, the redirect sent. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, ?> state) {
        // Unchecked cast so one helper can write into any map; the init-parameter map is only ever
        // read.
        Map<String, Object> values = (Map<String, Object>) state;
        return (T) Proxy.newProxyInstance(WorkflowOAuthFilterTest.class.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> {
                    switch (m.getName()) {
                    // Init parameters and attributes are both looked up by their name in the same
                    // map.
                    case "getInitParameter":
                    case "getAttribute": return values.get(a[0]);
                    case "setAttribute": values.put((String) a[0], a[1]); return null;
                    case "removeAttribute": values.remove(a[0]); return null;
                    // Invalidation only records a flag, so the test can still inspect the session
                    // after logout.
                    case "invalidate": values.put("invalidated", Boolean.TRUE); return null;
                    // The redirect URL is kept under "redirect" for the assertions.
                    case "sendRedirect": values.put("redirect", a[0]); return null;
                    case "getId": return "session";
                    default: return null;
                    }
                });
    }
}
