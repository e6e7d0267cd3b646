/*
 * Runs the workflow REST API end to end over HTTP. start() copies the product directory, points
 * its service.properties at an SSO provider, starts the engine and two registered services, and
 * then builds a Jetty context whose filters and their mappings are read from web.xml. The single
 * test signs in through the provider, uses the process, template, resource and component
 * endpoints, and then logs out. All state sits in static fields shared by start, the test and
 * stop, and stop shuts down the parts in the reverse order of start. Requests go through call() or
 * open(), which share the default cookie manager, so the session cookie from the sign-in travels
 * with every later request.
 */
package com.sysavio.workflow.rest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.watch.FileReader;
import com.sysavio.workflow.util.resource.InternalResourceService;
import com.sysavio.workflow.web.Logout;
import com.sysavio.workflow.resourcemanager.ResourceManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;

import javax.servlet.DispatcherType;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jbpm.JbpmConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.sso.SsoProvider;

/**
 * The REST API as web.xml serves it: its filters (SSO login, the Jersey application) in Jetty, in
 * front of the engine started behind the licence check as WorkOrderRunTest starts it. The user
 * signs in at the SSO stand-in, which the product's service.properties names.
 * The resource manager reads its caps from the licence; it is started here with none.
 */
public class RestApiTest {

	private static SsoProvider sso;
	private static Server jetty;
	/**
	 * The root URL of the context, including the port Jetty picked at start; open() prepends it to
	 * every relative path.
	 */
	private static String base;
	private static ResourceManager resources;
	private static InternalResourceService internal;

	@BeforeClass
	public static void start() throws Exception {
		sso = new SsoProvider(0);
		sso.addUser("alice", "secret,WorkOrderManagement_View,WorkOrderManagement_Modify,ResourceManagement_View");
		sso.start();
		// The copy keeps the write below away from the original directory, and the system property
		// is repointed to the copy before startEngine is called.
		File product = Files.createTempDirectory("product").toFile();
		FileUtils.copyDirectory(new File(System.getProperty("com.sysavio.cms.product.dir")), product);
		// FileUtils.write replaces the whole file, so the copied service.properties holds only
		// this one entry.
		FileUtils.write(new File(product, "conf/workflow/service.properties"), "neptune_base_url=" + sso.getAddress(), "UTF-8");
		System.setProperty("com.sysavio.cms.product.dir", product.getPath());
		WorkOrderRunTest.startEngine();
		resources = new ResourceManager(HibernateUtil.getSessionFactory(), 0, 0);
		internal = new InternalResourceService();
		// Each service is registered in the default registry under its own name before it starts;
		// the test also looks up services in that registry.
		for (Service service : new Service[] { resources, internal }) {
			ServiceRegistry.getDefault().register(service.getServiceName(), service);
			service.start();
		}

		// Port 0 makes Jetty bind a free port; the actual port is read back from the first
		// connector after start.
		jetty = new Server(0);
		// SESSIONS gives the context a session handler, so the sign-in can be kept in the HTTP
		// session across the test's requests.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/workflow");
		// The path is relative to the working directory, so the test has to run from the module
		// root.
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		NodeList filters = webXml.getElementsByTagName("filter");
		// Each filter is built from its class name and init-params, then added once for each
		// url-pattern of every filter-mapping with the same filter-name. Filters are therefore
		// added in the order of their filter elements, and a filter without a mapping is built but
		// never added.
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			String name = text(filter, "filter-name");
			FilterHolder holder = new FilterHolder(Class.forName(text(filter, "filter-class")).asSubclass(javax.servlet.Filter.class));
			NodeList params = filter.getElementsByTagName("init-param");
			for (int p = 0; p < params.getLength(); p++) {
				holder.setInitParameter(text((Element) params.item(p), "param-name"), text((Element) params.item(p), "param-value"));
			}
			NodeList mappings = webXml.getElementsByTagName("filter-mapping");
			for (int m = 0; m < mappings.getLength(); m++) {
				Element mapping = (Element) mappings.item(m);
				NodeList patterns = mapping.getElementsByTagName("url-pattern");
				// The name check sits in the loop condition, so a mapping for another filter adds
				// nothing.
				for (int u = 0; name.equals(text(mapping, "filter-name")) && u < patterns.getLength(); u++) {
					context.addFilter(holder, patterns.item(u).getTextContent(), EnumSet.of(DispatcherType.REQUEST));
				}
			}
		}
		// Only filters come from web.xml, so the logout servlet and the default servlet are added
		// here; the servlet at / serves the requests that the filters pass on and that no other
		// servlet maps.
		context.addServlet(Logout.class, "/logout");
		context.addServlet(DefaultServlet.class, "/");
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/workflow";
		// Without a default cookie manager, HttpURLConnection would drop the session cookie, and
		// each call would act as a client that is not signed in.
		CookieHandler.setDefault(new CookieManager());
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		internal.stop();
		resources.stop();
		WorkOrderRunTest.stopEngine();
		sso.stop();
	}

	@Test
	public void signedInUserWorksThroughTheApi() throws Exception {
		// Sign in at the provider; its callback with the token logs the session in at the filter and
		// reads the alarms raised since now, when none is.
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").format(new java.util.Date());
		// URLEncoder encodes the whole redirect URI, including its startTime query, so the
		// provider receives it as a single parameter value.
		HttpURLConnection authorize = (HttpURLConnection) new URL(sso.getAddress()
				+ "/provider/oauth/authorize?client_id=workflow&response_type=token&redirect_uri="
				+ URLEncoder.encode(base + "/v1/workflow/alarms?startTime=" + now, "UTF-8")).openConnection();
		// Redirects are not followed, so the Location header can be read and then requested
		// through call() with the cookie manager in place.
		authorize.setInstanceFollowRedirects(false);
		authorize.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")));
		// Reading the header sends the request; a null Location means the provider did not
		// redirect.
		String callback = authorize.getHeaderField("Location");
		assertNotNull(callback);
		// Cutting base off the front turns the callback into a path for call(), which works only
		// if the callback starts with base.
		assertEquals("[]", call("GET", callback.substring(base.length()), null, 200).trim());

		// nanoTime makes the template name unique, so templates from earlier runs in the same
		// store are not matched.
		String name = "rest-api-" + System.nanoTime();
		WorkflowTemplate first = ingest(name, 1);
		WorkflowProcess process = start(first);
		long id = process.getId();

		// A process is listed once the index holds it.
		String one = null;
		// Polls every 500 ms for up to 30 s; a non-200 answer just leads to another try, and the
		// sleep runs after each try as the loop update.
		for (long deadline = System.currentTimeMillis() + 30000; one == null && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			HttpURLConnection c = open("GET", "/v1/workflow/processes/" + id);
			if (c.getResponseCode() == 200) {
				one = IOUtils.toString(c.getInputStream(), "UTF-8");
			}
		}
		assertNotNull("the process is not found", one);
		assertTrue(one, one.contains("\"id\":" + id));
		String all = call("GET", "/v1/workflow/processes?count=100&templateName=" + name, null, 200);
		assertTrue(all, all.contains("\"id\":" + id));

		// An action on the process: cancel it.
		call("POST", "/v1/workflow/process/" + id, "{\"operation\":\"Cancel\"}", 202);
		for (long deadline = System.currentTimeMillis() + 30000; process.getRootToken().getStatus() != ProcessStatus.CANCELLED
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
		}
		assertEquals(ProcessStatus.CANCELLED, process.getRootToken().getStatus());

		// Templates: a second version is listed, and a rollback makes the first the active one.
		ingest(name, 2);
		String templates = call("GET", "/v1/workflow/templates?category=all&count=100", null, 200);
		assertTrue(templates, templates.contains("\"name\":\"" + name + "\""));
		// With versions 1 and 2 stored and 2 active, force=true and version 1 must make 1 active;
		// both the response and the template service are checked.
		String rolledBack = call("PUT", "/v1/workflow/templates/actions/rollback?force=true", "{\"name\":\"" + name + "\",\"version\":1}", 200);
		assertTrue(rolledBack, rolledBack.contains("\"version\":1"));
		assertEquals(1, ServiceRegistry.getDefault().lookup(ITemplateService.class).getTemplateByName(name).getVersion());
		// A rollback without a version makes the version before the active one active.
		ingest(name, 3);
		// Version 0 in the body counts as no version: with 3 active, version 2 must become the
		// active one.
		call("PUT", "/v1/workflow/templates/actions/rollback?force=true", "{\"name\":\"" + name + "\",\"version\":0}", 200);
		assertEquals(2, ServiceRegistry.getDefault().lookup(ITemplateService.class).getTemplateByName(name).getVersion());
		// A selector key that no template holds is not found.
		call("PUT", "/v1/workflow/templates/actions/removekey?selectorKey=" + name + "-unknown", null, 404);

		// Resources and resource groups, as the plug-ins declare them.
		String list = call("GET", "/v1/workflow/resources?count=100", null, 200);
		// Only the presence of each JSON array is checked, so empty lists also pass.
		assertTrue(list, list.contains("\"resources\":["));
		String groups = call("GET", "/v1/workflow/resourceGroups?count=100&display=all", null, 200);
		assertTrue(groups, groups.contains("\"resourceGroups\":["));

		// The component: its location, menus and portlets, as the component files name them, and
		// the modules of the product's conf/workflow/auth.xml.
		String component = call("GET", "/component", null, 200);
		// All four parts must be present; the default location must equal base, so it depends on
		// the port chosen at start.
		assertTrue(component, component.contains("<DefaultLocation>" + base + "</DefaultLocation>")
				&& component.contains("<Path>workOrderSearch.do?method=getWorkOrderSearchPage</Path>") && component.contains("<Name>WO_STATUS</Name>")
				&& component.contains("<Name>WorkOrderManagement</Name>"));

		// After the logout the API sends the user to sign in again.
		call("GET", "/logout", null, 200);
		HttpURLConnection again = open("GET", "/v1/workflow/processes");
		// Redirects stay off, so the 302 and its Location pointing at the authorize endpoint can
		// be checked directly.
		again.setInstanceFollowRedirects(false);
		assertEquals(302, again.getResponseCode());
		assertTrue(again.getHeaderField("Location").contains("/provider/oauth/authorize?client_id=workflow"));
	}

	/**
	 * Uses the first descendant with the tag and trims the whitespace around its text; if the tag
	 * is missing, item(0) returns null and the call throws.
	 */
	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/**
	 * Only opens the connection; the request is sent on the first read of the response code, a
	 * header or a stream.
	 */
	private static HttpURLConnection open(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	/**
	 * Sends a JSON body when one is given, then reads the input stream for codes below 400 and the
	 * error stream otherwise; a null stream gives an empty answer. The status assertion message
	 * includes that answer, so a wrong code shows what the server replied.
	 */
	private static String call(String method, String path, String body, int status) throws Exception {
		HttpURLConnection c = open(method, path);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		String answer = in == null ? "" : IOUtils.toString(in, "UTF-8");
		assertEquals(method + " " + path + ": " + answer, status, code);
		return answer;
	}

	/**
	 * Drops a template that waits in a state node into the template loader, and waits until the
	 * store holds that version.
	 */
	private static WorkflowTemplate ingest(String name, int version) throws Exception {
		File jpdl = File.createTempFile(name, ".xml");
		// The single state node keeps a started process from reaching its end, so the cancel in
		// the test acts on a live process.
		Files.write(jpdl.toPath(), ("<process-definition name='" + name + "' version='" + version + "'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><transition to='end'/></state><end-state name='end'/></process-definition>").getBytes("UTF-8"));
		ServiceRegistry registry = ServiceRegistry.getDefault();
		registry.lookup(ITemplateLoaderService.class).runCompiler(jpdl, new FileReader(jpdl));
		WorkflowTemplate template = null;
		// Polls every 200 ms for up to 30 s; an earlier stored version counts as not yet loaded,
		// so ingesting version 2 or 3 waits for that exact version.
		for (long deadline = System.currentTimeMillis() + 30000; (template == null || template.getVersion() != version)
				&& System.currentTimeMillis() < deadline; Thread.sleep(200)) {
			template = registry.lookup(ITemplateService.class).getTemplateByName(name);
		}
		assertEquals(version, template.getVersion());
		return template;
	}

	private static WorkflowProcess start(WorkflowTemplate template) throws Exception {
		// The factory comes from the jBPM configuration; the process gets priority P10 and no
		// variables, and the process manager service starts it from its root token.
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(template, ProcessPriority.P10, new HashMap<String, Object>());
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).start(process.getRootToken());
		return process;
	}
}
