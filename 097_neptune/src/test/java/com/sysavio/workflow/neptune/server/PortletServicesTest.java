package com.sysavio.workflow.neptune.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.RealmTestSupport;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.WorkOrderRunTest;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.neptune.client.Queue;
import com.sysavio.workflow.neptune.client.Resource;
import com.sysavio.workflow.neptune.client.UserTaskList;
import com.sysavio.workflow.neptune.client.WOState;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.util.resource.InternalResourceService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gwt.user.server.rpc.impl.ServerSerializationStreamReader;

/**
 * The portlets' RPC services as web.xml serves them, in Jetty, in front of the engine started behind the licence
 * check as WorkOrderRunTest starts it, with the resource manager given no licensed resources and the internal resource
 * service beside it, as the resource activator starts them. Each call is the GWT
 * RPC request that the portlet sends, made as a user of the realm holding Home/Dashboard, and once as one without.
 */
public class PortletServicesTest {

	private static final String WORKFLOW_DB = "jdbc:postgresql://127.0.0.1:5432/workflow";

	private static Server jetty;
	private static String base;
	private static ResourceManager resources;
	private static InternalResourceService allocation;

	@BeforeClass
	public static void start() throws Exception {
		RealmTestSupport.deploy();
		RealmTestSupport.storeUser("portal", "secret", null, "Home_Dashboard");
		RealmTestSupport.storeUser("guest", "secret", null, "UserTasks_PerformTask");
		WorkOrderRunTest.startEngine();
		// A Baton device and the human resource of the user "portal", as an installation stores them, and the
		// Operators queue shown, as the queue page stores it; the resource manager reads them at its start.
		try (Connection db = DriverManager.getConnection(WORKFLOW_DB, "postgres", "");
				PreparedStatement shown = db.prepareStatement("UPDATE ttv_resource_group SET visible = true WHERE name = ?")) {
			storeResource(db, "portlet-baton", null, "bv", "Baton");
			storeResource(db, "portlet-operator", "portal", "04", "Operators");
			shown.setString(1, "Operators");
			shown.executeUpdate();
		}
		resources = new ResourceManager(HibernateUtil.getSessionFactory(), 0, 0);
		ServiceRegistry.getDefault().register(resources.getServiceName(), resources);
		resources.start();
		allocation = new InternalResourceService();
		ServiceRegistry.getDefault().register(allocation.getServiceName(), allocation);
		allocation.start();

		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/workflow");
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
		NodeList mappings = webXml.getElementsByTagName("servlet-mapping");
		for (int m = 0; m < mappings.getLength(); m++) {
			String pattern = text((Element) mappings.item(m), "url-pattern");
			NodeList servlets = webXml.getElementsByTagName("servlet");
			for (int s = 0; pattern.startsWith("/workflow_neptune/service/") && s < servlets.getLength(); s++) {
				Element servlet = (Element) servlets.item(s);
				if (text(servlet, "servlet-name").equals(text((Element) mappings.item(m), "servlet-name"))) {
					ServletHolder holder = new ServletHolder(Class.forName(text(servlet, "servlet-class")).asSubclass(javax.servlet.Servlet.class));
					holder.setInitParameter("implementation", text((Element) servlet.getElementsByTagName("init-param").item(0), "param-value"));
					context.addServlet(holder, pattern);
				}
			}
		}
		jetty.setHandler(context);
		jetty.start();
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/workflow/workflow_neptune/";
	}

	@AfterClass
	public static void stop() throws Exception {
		try (Connection db = DriverManager.getConnection(WORKFLOW_DB, "postgres", "");
				PreparedStatement members = db.prepareStatement("DELETE FROM ttv_resource_group_member WHERE resource_id IN "
						+ "(SELECT id FROM ttv_resource WHERE name LIKE 'portlet-%')");
				PreparedStatement rows = db.prepareStatement("DELETE FROM ttv_resource WHERE name LIKE 'portlet-%'");
				PreparedStatement hidden = db.prepareStatement("UPDATE ttv_resource_group SET visible = false WHERE name = ?")) {
			members.executeUpdate();
			rows.executeUpdate();
			hidden.setString(1, "Operators");
			hidden.executeUpdate();
			hidden.setString(1, "Baton");
			hidden.executeUpdate();
		}
		jetty.stop();
		allocation.stop();
		ServiceRegistry.getDefault().unregister((Service) allocation);
		resources.stop();
		ServiceRegistry.getDefault().unregister((Service) resources);
		WorkOrderRunTest.stopEngine();
	}

	/** Work orders by status: of three new ones that wait, one is cancelled. */
	@Test
	public void countsTheWorkOrdersByStatus() throws Exception {
		Map<WOState, Integer> before = call("IWOStatus", "getStatus", "portal");
		WorkflowTemplate template = WorkOrderRunTest.ingest("<state name='wait'><transition to='end'/></state>", "wait");
		List<WorkflowProcess> started = new ArrayList<WorkflowProcess>();
		for (int i = 0; i < 3; i++) {
			started.add(WorkOrderRunTest.start(template));
		}
		Map<WOState, Integer> after = before;
		for (long deadline = System.currentTimeMillis() + 30000; after.get(WOState.ACTIVE) < before.get(WOState.ACTIVE) + 3
				&& System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			after = call("IWOStatus", "getStatus", "portal");
		}
		ServiceRegistry.getDefault().lookup(IProcessManagerService.class).cancel(started.get(2).getRootToken()).get();
		for (long deadline = System.currentTimeMillis() + 30000; after.get(WOState.CANCELLED) <= before.get(WOState.CANCELLED)
				&& System.currentTimeMillis() < deadline; Thread.sleep(500)) {
			after = call("IWOStatus", "getStatus", "portal");
		}
		// Work orders of earlier runs that the engine recovers at its start may be counted too.
		assertTrue(before + " " + after, after.get(WOState.ACTIVE) >= before.get(WOState.ACTIVE) + 2);
		assertTrue(before + " " + after, after.get(WOState.CANCELLED) >= before.get(WOState.CANCELLED) + 1);
		assertEquals(7, after.size());
		assertTrue(failure("IWOStatus", "getStatus", "guest").contains("InsufficientRolesException"));
	}

	/** The user's tasks are those its human resource holds; no licence lets it hold one here. */
	@Test
	public void listsTheUsersTasks() throws Exception {
		UserTaskList tasks = call("IListUserTasks", "getUserTasks", "portal");
		assertEquals(0, tasks.getTotalNumUserTasks());
		assertTrue(tasks.getUserTasks().isEmpty());
		assertTrue(failure("IListUserTasks", "getUserTasks", "guest").contains("InsufficientRolesException"));
	}

	/** The stored resources, each in the state that the licence leaves it: none is licensed. */
	@Test
	public void listsTheResources() throws Exception {
		Map<String, Resource.State> states = new HashMap<String, Resource.State>();
		for (Resource resource : PortletServicesTest.<List<Resource>>call("IListResources", "getResources", "portal")) {
			states.put(resource.getName(), resource.getState());
			assertFalse(resource.isCurrentlyUsed());
		}
		assertEquals(Resource.State.INVALID, states.get("portlet-baton"));
		assertEquals(Resource.State.INVALID, states.get("portlet-operator"));
		assertTrue(failure("IListResources", "getResources", "guest").contains("InsufficientRolesException"));
	}

	/**
	 * Work orders whose manual task asks the Operators group for a resource wait in its queue, as none of its human
	 * resources is licensed, and are counted there; the Baton group is listed only while it is shown.
	 */
	@Test
	public void listsTheQueueOfAGroup() throws Exception {
		int waiting = queued("Operators");
		WorkflowTemplate template = WorkOrderRunTest.ingest("<protection-key name='Public'/><node name='go'><transition to='review'>"
				+ "<action ref-name='resource-request'/></transition></node><manual-task-node name='review'>"
				+ "<resource-group name='Operators'/><task name='review'/><transition to='end'/></manual-task-node>", "go");
		WorkOrderRunTest.start(template);
		WorkOrderRunTest.start(template);
		for (long deadline = System.currentTimeMillis() + 30000; queued("Operators") < waiting + 2
				&& System.currentTimeMillis() < deadline; Thread.sleep(500)) {
		}
		assertEquals(waiting + 2, queued("Operators"));
		assertEquals(-1, queued("Baton"));
		// The queue console shows and hides a group's queue.
		for (ResourceGroup group : resources.getAllResourceGroups()) {
			if (group.getName().equals("Baton")) {
				resources.setResourceGroupQueueUIVisibility(group.getId(), true);
				assertEquals(0, queued("Baton"));
				resources.setResourceGroupQueueUIVisibility(group.getId(), false);
				assertEquals(-1, queued("Baton"));
			}
		}
		assertTrue(failure("IListResourceGroupQueues", "getResourceGroupQueues", "guest").contains("InsufficientRolesException"));
	}

	/** The items in the queue of the group as the portlet lists it, or -1 when it is not listed. */
	private static int queued(String group) throws Exception {
		for (Queue queue : PortletServicesTest.<List<Queue>>call("IListResourceGroupQueues", "getResourceGroupQueues", "portal")) {
			if (queue.getName().equals(group)) {
				return queue.getNumItemsInQueue();
			}
		}
		return -1;
	}

	private static void storeResource(Connection db, String name, String user, String type, String group) throws Exception {
		try (PreparedStatement resource = db.prepareStatement("INSERT INTO ttv_resource (id, name, max_concurrent_users, "
				+ "administration_state_id, operational_state_id, active, user_name, ignore_timeout, create_date, resource_type_id) "
				+ "SELECT nextval('ttv_resource_seq'), ?, 1, ?, ?, true, ?, false, now(), id FROM ttv_resource_type WHERE system_id = ?");
				PreparedStatement member = db.prepareStatement("INSERT INTO ttv_resource_group_member (resource_id, resource_group_id) "
						+ "SELECT currval('ttv_resource_seq'), id FROM ttv_resource_group WHERE name = ?")) {
			resource.setString(1, name);
			resource.setInt(2, ResourceState.ONLINE.getId());
			resource.setInt(3, ResourceState.OFFLINE.getId());
			resource.setString(4, user);
			resource.setString(5, type);
			resource.executeUpdate();
			member.setString(1, group);
			member.executeUpdate();
		}
	}

	private static String text(Element element, String tag) {
		return element.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** The answer of a successful call, read back as the portlet's client reads it. */
	@SuppressWarnings("unchecked")
	private static <T> T call(String service, String method, String user) throws Exception {
		String response = post(service, method, user);
		assertTrue(response, response.startsWith("//OK"));
		// The answer is [tokens in reverse, [string table], flags, version]; a request lists the same in order.
		String body = response.substring(5, response.length() - 1);
		int table = body.lastIndexOf('[');
		String[] tail = body.substring(body.indexOf(']', table) + 2).split(",");
		List<String> tokens = new ArrayList<String>(Arrays.asList(body.substring(0, Math.max(table - 1, 0)).split(",")));
		Collections.reverse(tokens);
		String strings = body.substring(table + 1, body.indexOf(']', table));
		String[] names = strings.isEmpty() ? new String[0] : strings.substring(1, strings.length() - 1).split("\",\"");
		StringBuilder request = new StringBuilder(tail[1] + "|" + tail[0] + "|" + names.length + "|");
		for (String name : names) {
			request.append(name).append('|');
		}
		request.append("0|0|");
		for (String token : tokens) {
			request.append(token.replace("\"", "").replace("'", "")).append('|');
		}
		ServerSerializationStreamReader reader = new ServerSerializationStreamReader(PortletServicesTest.class.getClassLoader(), null);
		reader.prepareToRead(request.toString());
		return (T) reader.readObject();
	}

	private static String failure(String service, String method, String user) throws Exception {
		String response = post(service, method, user);
		assertTrue(response, response.startsWith("//EX"));
		return response;
	}

	/** The GWT RPC request of a method without arguments, as the portlet sends it, logged in as the user. */
	private static String post(String service, String method, String user) throws Exception {
		String payload = "7|0|4|" + base + "|ABC|com.sysavio.workflow.neptune.client." + service + "|" + method + "|1|2|3|4|0|";
		HttpURLConnection connection = (HttpURLConnection) new URL(base + "service/watchpoint/" + service).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		connection.setRequestProperty("X-GWT-Permutation", "ABC");
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = connection.getOutputStream()) {
			out.write(payload.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			in.transferTo(body);
		}
		return body.toString("UTF-8");
	}
}
