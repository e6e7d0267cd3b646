/*
 * Tests the workorder loaders and the export against real hosts. An embedded Elasticsearch node
 * listens on the fixed port 9200 and holds workorder 101 and its two logs. PostgreSQL database ttv
 * holds the jBPM tables, and a REST server on port 7070 serves the template to CMS 6.0. startHosts
 * fills these once for every test and stores the node, its home folder and the CMS 5.1 server in
 * static fields. Each test collects results through a Listener and waits up to 60 seconds for
 * searchDone before it asserts.
 */
package com.ericsson.cms.workflow.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.IWorkOrderUpdateListener;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.core.TaskDetail;
import com.sysavio.workflow.core.TaskStatus;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.core.WorkOrderStatus;
import com.sysavio.workflow.core.loader.IWorkOrderLoader;
import com.sysavio.workflow.core.loader.WorkOrderProcessorFactory;
import com.sysavio.workflow.core.loader.task.IWorkOrderBuilder;
import com.sysavio.workflow.core.loader.task.SearchTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workorder jobs of the log-export tool against the hosts it reads: an Elasticsearch node on
 * port 9200 (workorders in wfs, logs in history_logs*) and the PostgreSQL database ttv (jBPM
 * definitions and variables of a CMS 5.1 server).
 */
public class WorkorderJobsTest {

    /**
     * Ids of the two log documents. The export test expects each one at the start of a zip entry
     * name.
     */
    private static final long NODE_LOG_ID = 3000000002L;
    private static final long MESSAGE_LOG_ID = 3000000001L;

    private static Node node;
    private static File home;
    private static CMSServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startHosts() throws Exception {
        home = Files.createTempDirectory("wfs-es").toFile();
        // The database is filled before the node starts. It needs a local PostgreSQL on 5432, user
        // postgres, with an empty password.
        prepareDatabase();
        // single-node discovery lets the node start without looking for a cluster. The HTTP port
        // is fixed at 9200 because the code under test calls Elasticsearch on 9200.
        Settings settings = Settings.builder().put("path.home", home.getPath())
                .put("cluster.name", "wfs-test").put("node.name", "wfs-test").put("http.port", "9200")
                .put("transport.tcp.port", "9390-9399").put("discovery.type", "single-node")
                .put("http.type", "netty4").put("transport.type", "netty4").build();
        node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.<Class<? extends Plugin>> singletonList(Netty4Plugin.class), true) {
            // The empty override skips the node's registration of its derived name with the
            // logger.
            @Override
            protected void registerDerivedNodeNameWithLogger(String nodeName) {
            }
        };
        node.start();
        // Workorder 101 has title 7 and template 5. Template 5 is the jbpm_processdefinition row
        // with id 5 and the REST path /workflow/templates/5.
        index("wfs", "processinstance", "101", map("id", 101, "titleId", 7, "status", "COMPLETED", "templateId", 5));
        // t0 is one minute ago. The node log runs from t0 to t0+20, and the nack message log at
        // t0+10 falls inside that span.
        long t0 = System.currentTimeMillis() - 60000;
        index("history_logs-test", "log", String.valueOf(MESSAGE_LOG_ID), map("id", MESSAGE_LOG_ID, "processId", 101,
                "nodeId", 11, "logType", "messageLog", "messageUID", "01tt03", "messageType", "nack", "messageName",
                "transcode", "message", "<WPCL/>", "incoming", true, "timestamp", t0 + 10, "tokenId", 101, "resourceId", ""));
        index("history_logs-test", "log", String.valueOf(NODE_LOG_ID), map("id", NODE_LOG_ID, "processId", 101,
                "nodeId", 11, "logType", "nodeLog", "startTime", t0, "endTime", t0 + 20, "nodeName", "Transcode"));
        // the online service keeps its copies under ~/.prepack/<server name>
        server = new CMSServer("JobTest" + System.nanoTime(), "", "localhost", "127.0.0.1", "localhost", "cms", "", "postgres", "",
                CMSPlatform.CMS_5_1);
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        // node stays null when startHosts failed before the node was created.
        if (node != null) {
            node.close();
        }
        // Removes the ~/.prepack/<server> copies that the online search of
        // loadsOfflineWhatWasSavedOnlineAndExportsIt writes.
        FileUtils.deleteQuietly(saved());
        FileUtils.deleteQuietly(home);
    }

    private static File saved() {
        return new File(System.getProperty("user.home"), ".prepack" + File.separator + server.getName());
    }

    @Test
    public void loadsAWorkorderOnline() throws Exception {
        Listener listener = new Listener();
        List<IWorkOrderUpdateListener> listeners = new ArrayList<IWorkOrderUpdateListener>();
        listeners.add(listener);
        String root = folder.newFolder("online").getPath();
        // Results do not come back from loadByWorkorderId; they arrive through the listener, and
        // the test awaits its latch.
        IWorkOrderLoader loader = WorkOrderProcessorFactory.getWorkorderLoader(server, root, SearchMode.MODE_ON_LINE, listeners);

        loader.loadByWorkorderId("101");

        assertTrue(listener.done.await(60, TimeUnit.SECONDS));
        assertEquals(1, listener.workorders.size());
        checkWorkorder(listener.workorders.get(0));
        // The value comes from the jbpm_variableinstance row of class L, longvalue 5, and is
        // expected back as the text "5".
        assertEquals("5", listener.workorders.get(0).getVariables().get("priority"));
    }

    @Test
    public void loadsAWorkorderOfARestServerOnline() throws Exception {
        // above CMS 5.2 the variables are JSON in ttv_token and the templates come from port 7070
        // of the app server, behind basic authentication
        String credentials = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        // Node 10 is a super_state that contains task 12 (Wrap); task 11 (Transcode) sits at the
        // top level.
        byte[] template = ("{\"name\":\"Setup Transcoding\",\"version\":2,\"nodeList\":["
                + "{\"nodeId\":\"10\",\"name\":\"Package\",\"type\":\"super_state\",\"nodes\":["
                + "{\"nodeId\":\"12\",\"name\":\"Wrap\",\"type\":\"task\",\"nodes\":[]}]},"
                + "{\"nodeId\":\"11\",\"name\":\"Transcode\",\"type\":\"task\",\"nodes\":[]}]}").getBytes(StandardCharsets.UTF_8);
        HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 7070), 0);
        // The handler answers 401 with no body (length -1) unless the Authorization header equals
        // the expected Basic value exactly.
        rest.createContext("/workflow/templates/5", exchange -> {
            boolean authorized = credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(authorized ? 200 : 401, authorized ? template.length : -1);
            if (authorized) {
                exchange.getResponseBody().write(template);
            }
            exchange.close();
        });
        rest.start();
        try {
            Listener listener = new Listener();
            List<IWorkOrderUpdateListener> listeners = new ArrayList<IWorkOrderUpdateListener>();
            listeners.add(listener);
            // A CMS 6.0 server on the same hosts, so its variables come from ttv_token and its
            // template comes from port 7070.
            CMSServer cms6 = new CMSServer("JobTest6", "", "localhost", "127.0.0.1", "localhost", "cms", "", "postgres", "",
                    CMSPlatform.CMS_6_0);
            WorkOrderProcessorFactory.getWorkorderLoader(cms6, folder.newFolder("rest").getPath(), SearchMode.MODE_ON_LINE,
                    listeners).loadByWorkorderId("101");

            assertTrue(listener.done.await(60, TimeUnit.SECONDS));
            assertEquals(1, listener.workorders.size());
            checkWorkorder(listener.workorders.get(0));
            // the task inside the super state, whatever the case of its type
            assertEquals(Long.valueOf(10), listener.workorders.get(0).getDefinition().getNodeList().get(12L).getSuperStateId());
        } finally {
            rest.stop(0);
        }
    }

    @Test
    public void leavesOutAWorkorderWhoseTemplateCannotBeFetched() throws Exception {
        // the app server has no template 5: the search ends with no work order, not in an exception
        HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 7070), 0);
        rest.start();
        try {
            CMSServer cms6 = new CMSServer("JobTest6", "", "localhost", "127.0.0.1", "localhost", "cms", "", "postgres", "",
                    CMSPlatform.CMS_6_0);
            // The cast lets SearchTask be called directly on the test thread, so that its return
            // value can be checked; null means no workorder was built.
            IWorkOrderBuilder processor = (IWorkOrderBuilder) WorkOrderProcessorFactory.getWorkorderLoader(cms6,
                    folder.newFolder("notemplate").getPath(), SearchMode.MODE_ON_LINE, new ArrayList<IWorkOrderUpdateListener>());
            assertNull(new SearchTask(processor, "101").call());
        } finally {
            rest.stop(0);
        }
    }

    @Test
    public void loadsOfflineWhatWasSavedOnlineAndExportsIt() throws Exception {
        Listener online = new Listener();
        // The online search for title 7 is expected to save its copies under saved(), which the
        // offline loader below then reads.
        new WorkflowServiceImpl(SearchMode.MODE_ON_LINE, server, online).searchWorkordersForTitle(7L);
        assertTrue(online.done.await(60, TimeUnit.SECONDS));
        File saved = saved();
        assertTrue(new File(saved, WorkorderQueryHelper.WORKORDERS).isFile());

        Listener offline = new Listener();
        List<IWorkOrderUpdateListener> listeners = new ArrayList<IWorkOrderUpdateListener>();
        listeners.add(offline);
        WorkOrderProcessorFactory.getWorkorderLoader(server, saved.getPath(), SearchMode.MODE_OFF_LINE, listeners)
                .loadByTitle("7");
        assertTrue(offline.done.await(60, TimeUnit.SECONDS));
        assertEquals(1, offline.workorders.size());
        checkWorkorder(offline.workorders.get(0));

        File zip = new File(folder.newFolder("export"), "workorder101.zip");
        // The listener passed here is null; the test checks only the zip.
        new WorkflowServiceImpl(SearchMode.MODE_OFF_LINE, server, null).exportWorkordersByIds("101", zip.getPath());
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry(WorkorderQueryHelper.WORKORDERS));
            assertNotNull(zipFile.getEntry(WorkorderQueryHelper.DEFINITIONS));
            // Each expected name joins the log id, node id 11, a zero-padded number and the log
            // type, under 1/1/101. The message log gets 00001 and the node log 00002.
            assertNotNull(zipFile.getEntry("1/1/101/" + MESSAGE_LOG_ID + "-11-00001-messageLog"));
            assertNotNull(zipFile.getEntry("1/1/101/" + NODE_LOG_ID + "-11-00002-nodeLog"));
        }
    }

    private static void checkWorkorder(WorkOrder workorder) {
        assertEquals(101L, workorder.getProcessInstanceId());
        assertEquals(WorkOrderStatus.COMPLETED, workorder.getStatus());
        assertEquals(7L, workorder.getTitleId());
        assertEquals("Setup Transcoding", workorder.getDefinition().getDefinitionName_());
        // Only Transcode is expected as a task, although jbpm_node also has the End node 12.
        assertEquals(1, workorder.getTasks_().size());
        TaskDetail task = workorder.getTasks_().get(0);
        assertEquals("Transcode", task.getTaskName());
        // the device answered the task's message with a nack
        assertEquals(TaskStatus.FAILED, task.getStatus());
        assertEquals(1, task.getMessageLogs().size());
    }

    private static void prepareDatabase() throws Exception {
        // The first connection goes to the existing postgres database, because ttv may not exist
        // yet and cannot be created from inside itself.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("select 1 from pg_database where datname = 'ttv'");
            if (!rs.next()) {
                stmt.execute("create database ttv");
            }
        }
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/ttv", "postgres", "");
                Statement stmt = conn.createStatement()) {
            // Dropping the tables first gives each run the same rows, even when an earlier run
            // left tables behind.
            stmt.execute("drop table if exists jbpm_node, jbpm_processdefinition, jbpm_variableinstance, ttv_token");
            stmt.execute("create table jbpm_processdefinition (id_ bigint primary key, name_ varchar(255), version_ int, processdefinitiontypeid int)");
            stmt.execute("create table jbpm_node (id_ bigint primary key, name_ varchar(255), processdefinition_ bigint, resourcegroupid int, superstate_ bigint)");
            stmt.execute("create table jbpm_variableinstance (name_ varchar(255), class_ char(1), bytearrayvalue_ bigint, datevalue_ timestamp,"
                    + " doublevalue_ double precision, longvalue_ bigint, stringvalue_ varchar(4000), processinstance_ bigint)");
            stmt.execute("insert into jbpm_processdefinition values (5, 'Setup Transcoding', 2, 2)");
            stmt.execute("insert into jbpm_node values (11, 'Transcode', 5, 1, null), (12, 'End', 5, 0, null)");
            // class_ S keeps the value in stringvalue_ and class_ L keeps it in longvalue_.
            stmt.execute("insert into jbpm_variableinstance (name_, class_, stringvalue_, processinstance_) values ('titleId', 'S', '7', 101)");
            stmt.execute("insert into jbpm_variableinstance (name_, class_, longvalue_, processinstance_) values ('priority', 'L', 5, 101)");
            stmt.execute("create table ttv_token (processid bigint, vars text)");
            // ttv_token holds the variables as JSON, the form the CMS 6.0 test reads.
            stmt.execute("insert into ttv_token values (101, '{\"titleId\":{\"value\":\"7\"}}')");
        }
    }

    private static void index(String index, String type, String id, Map<String, Object> source) {
        // IMMEDIATE refresh makes each document searchable as soon as get returns, before the
        // loaders query it.
        node.client().prepareIndex(index, type, id).setSource(source).setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, and a
     * key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static class Listener implements IWorkOrderUpdateListener {
        /**
         * The latch is counted down once, by searchDone, and the tests read the list only after
         * await returns true.
         */
        final List<WorkOrder> workorders = Collections.synchronizedList(new ArrayList<WorkOrder>());
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void receiveWorkorder(WorkOrder workorder, String serverName) {
            // Null workorders are left out, so the size counts only the workorders that were
            // found.
            if (workorder != null) {
                workorders.add(workorder);
            }
        }

        @Override
        public void searchDone() {
            done.countDown();
        }
    }
}
