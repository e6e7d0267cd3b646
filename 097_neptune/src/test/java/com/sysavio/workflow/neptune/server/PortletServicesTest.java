package com.sysavio.workflow.neptune.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.RealmTestSupport;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.neptune.client.UserTask;
import com.sysavio.workflow.neptune.client.UserTaskList;
import com.sysavio.workflow.neptune.client.WOState;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.util.SearchCriteria;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.neptune.NeptuneRemoteServiceServlet;
import stubs.neptune.RealmContainer;

/**
 * The portlets' RPC services answer the queues and the resources through their servlets (as web.xml maps them),
 * the work-order status and the user's tasks through WOStatusImpl and ListUserTasksImpl; the engine's resource
 * manager, search and persistence services are test doubles registered in the service registry.
 */
public class PortletServicesTest {

    private static final String SERVICES = "/workflow_neptune/service/watchpoint/";

    private Server server;
    private final Map<ProcessStatus, Integer> counts = new EnumMap<ProcessStatus, Integer>(ProcessStatus.class);
    private CustomToken review;

    @Before
    public void setUp() throws Exception {
        RealmTestSupport.deploy();
        RealmTestSupport.storeUser("portal", "secret", null, "Home_Dashboard");
        RealmTestSupport.storeUser("guest", "secret", null, "UserTasks_PerformTask");
        ServiceRegistry.getDefault().register("resource-manager", engine(ResourceManagement.class));
        ServiceRegistry.getDefault().register("process-search", engine(IProcessSearchService.class));
        ServiceRegistry.getDefault().register("persistence", engine(IPersistenceService.class));
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        for (Class<?> service : Arrays.asList(ListResourceGroupQueuesImpl.class, ListResourcesImpl.class)) {
            ServletHolder holder = new ServletHolder(NeptuneRemoteServiceServlet.class);
            holder.setInitParameter("implementation", service.getName());
            context.addServlet(holder, SERVICES + "I" + service.getSimpleName().replace("Impl", ""));
        }
        server.setHandler(context);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ServiceRegistry.getDefault().unregister("resource-manager");
        ServiceRegistry.getDefault().unregister("process-search");
        ServiceRegistry.getDefault().unregister("persistence");
        RealmContainer.logout();
    }

    @Test
    public void answersTheVisibleQueues() throws Exception {
        String response = call("IListResourceGroupQueues", "getResourceGroupQueues", "portal");
        assertTrue(response, response.startsWith("//OK") && response.contains("Encoders"));
        assertFalse(response, response.contains("Hidden"));
        String refused = call("IListResourceGroupQueues", "getResourceGroupQueues", "guest");
        assertTrue(refused, refused.startsWith("//EX") && refused.contains("InsufficientRolesException"));
    }

    @Test
    public void answersTheResources() throws Exception {
        String response = call("IListResources", "getResources", "portal");
        assertTrue(response, response.startsWith("//OK") && response.contains("Envivio 1"));
    }

    @Test
    public void answersTheWorkOrderStatus() throws Exception {
        counts.put(ProcessStatus.ACTIVE, 3);
        counts.put(ProcessStatus.ERROR, 1);
        RealmContainer.login("portal", "secret");
        Map<WOState, Integer> status = new WOStatusImpl().getStatus();
        assertEquals(Integer.valueOf(3), status.get(WOState.ACTIVE));
        assertEquals(Integer.valueOf(1), status.get(WOState.ERROR));
        assertEquals(Integer.valueOf(0), status.get(WOState.PAUSED));
    }

    @Test
    public void answersTheUsersTasks() throws Exception {
        WorkflowTemplate template = new WorkflowTemplate("Ingest");
        StartState start = new StartState("start");
        template.addNode(start);
        template.setStartState(start);
        TaskNode node = new TaskNode("Review");
        template.addNode(node);
        Task task = new Task("Review");
        node.addTask(task);
        WorkflowProcess process = new WorkflowProcess(template, ProcessPriority.NORMAL);
        review = process.getRootToken();
        review.setNode(node);
        TaskInstance taskInstance = new TaskInstance("Review");
        taskInstance.setTask(task);
        process.getTaskMgmtInstance().addTaskInstance(taskInstance);

        RealmContainer.login("portal", "secret");
        UserTaskList tasks = new ListUserTasksImpl().getUserTasks();
        assertEquals(1, tasks.getTotalNumUserTasks());
        UserTask userTask = tasks.getUserTasks().get(0);
        assertEquals("Review", userTask.getName());
        assertEquals(template.getFullName(), userTask.getTemplateName());
        assertEquals("Editors", userTask.getResourceGroupName());
    }

    /** A GWT RPC call of a method without arguments, as the portlet sends it. */
    private String call(String service, String method, String user) throws Exception {
        String base = "http://localhost:" + server.getURI().getPort() + "/workflow_neptune/";
        String payload = "7|0|4|" + base + "|ABC|com.sysavio.workflow.neptune.client." + service + "|" + method
            + "|1|2|3|4|0|";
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

    /**
     * The engine's services: two resource groups, one resource, the work-order counts per status, and the user's
     * resource holding the review token.
     */
    private <T> T engine(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getAllResourceGroups")) {
                    ResourceGroup encoders = new ResourceGroup(1);
                    encoders.setName("Encoders");
                    encoders.setVisible(true);
                    ResourceGroup hidden = new ResourceGroup(2);
                    hidden.setName("Hidden");
                    hidden.setVisible(false);
                    return Arrays.asList(encoders, hidden);
                }
                if (method.getName().equals("getAllResources")) {
                    Resource resource = new Resource(7);
                    resource.setName("Envivio 1");
                    resource.setOperationalState(ResourceState.ONLINE);
                    return Collections.singletonList(resource);
                }
                if (method.getName().equals("getResourceByUser")) {
                    Resource resource = new Resource(8);
                    ResourceUser user = new ResourceUser(new ResourceConsumerKey(review.getId(), 0, 3L, null, ProcessPriority.NORMAL));
                    user.setUsageStartDate(new Date());
                    resource.setUsers(Collections.singleton(user));
                    return args[0].equals("portal") ? resource : null;
                }
                if (method.getName().equals("getResourceGroup")) {
                    ResourceGroup editors = new ResourceGroup(3);
                    editors.setName("Editors");
                    return editors;
                }
                if (method.getName().equals("getToken")) {
                    return review;
                }
                if (method.getName().equals("count")) {
                    ValueParameter status = (ValueParameter) ((SearchCriteria) args[0]).getParameter("status");
                    Integer count = counts.get(status.getValue());
                    return count != null ? count : 0;
                }
                throw new UnsupportedOperationException(method.getName());
            }
        }));
    }
}
