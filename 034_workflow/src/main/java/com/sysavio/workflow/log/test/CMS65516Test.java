/*
 * Checks which history logs a workflow process leaves while the resources returned for system id
 * "27" are offline, and again after they come back online. The test creates one process from the
 * template named by DEFAULT_TEMPLATE without starting it, sets those resources offline, starts the
 * process, waits, and expects exactly two node logs and nothing else. A finally block sets the
 * resources online again, after which the process must reach COMPLETED and leave the full set of
 * node, message and resource-status logs. setup must run first because the log service and reader
 * it fills are used by every check.
 */
package com.sysavio.workflow.log.test;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.entities.ProcessStatusPerResourceLog;
import com.sysavio.workflow.log.entities.WorkflowMessageLog;
import com.sysavio.workflow.log.file.LogReader;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Unmarshaller;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.test.WorkflowTestBase;
import com.sysavio.workflow.test.util.ESTransportClient;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elasticsearch.client.transport.TransportClient;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.logging.log.ProcessLog;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Class-level group, so every public method here belongs to the "sequential" TestNG group.
 */
@Test(groups="sequential")
public class CMS65516Test extends WorkflowTestBase {

    /**
     * Seconds slept before logs are read back, both after starting the process and after it
     * completes.
     */
    private static final int WAIT_FOR_ELASTICSEARCH = 20;
    private static final String DEFAULT_TEMPLATE = "loop-call-resource-template";
    private TransportClient client;
    private WorkflowLogService wflService;
    private LogReader logReader;

    @BeforeClass
    protected void setup() throws Exception {
        client = ESTransportClient.getTransportClient();
        wflService = ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
        logReader = new LogReader(client);
    }

    @Test
    public void testHistoryLogsOnFilesystem() throws Exception {
        // Creates one work order but does not start it, so the resources can go offline before it
        // runs.
        createWorkOrders(1, false);
        ResourceManagement resourceManagement = TestUtil.getResourceManagement();
        List<Resource> reslist = resourceManagement.getResourcesBySystemId("27");
        try {
        for(Resource r : reslist) {
            System.out.println("Setting Resource " + r.getName() + " Offline for CMS65516Test. AdminState:" + r.getAdministrationState() + ", OpState:" + r.getOperationalState() + ". User Info:" + r.getUserName() + ", userCount:" + r.getUserCount());
            resourceManagement.setResourceOffline(r.getId());
        }

        // Starting happens only now, with the resources already offline; ProcessUtils.get reloads
        // each process by id to reach its root token.
        for (WorkflowProcess wp : getCreatedProcesses()) 
            ProcessUtils.getProcessManager().start(ProcessUtils.get(wp.getId()).getRootToken());

        TimeUnit.SECONDS.sleep(WAIT_FOR_ELASTICSEARCH);
        for (WorkflowProcess wp : getCreatedProcesses()) {
            // With total 2 and node logs 2, the message and resource-status counts must both be 0
            // while the resources are offline.
            int totalNodeLogs = wflService.getNodeLogCount(wp.getProcessDefinition(), wp.getId());
            int totalMessageLogs = logReader.getLogs(wp.getId(), MessageLog.class).size();
            int totalResourceLogs = logReader.getLogs(wp.getId(), ProcessStatusPerResourceLog.class).size();
            assertEquals(totalNodeLogs + totalMessageLogs + totalResourceLogs, 2);
            assertEquals(totalNodeLogs, 2);
        }
        } finally {
        // The finally block runs even when an assertion above fails, and it re-reads the resource
        // list so every resource is set online before the test goes on or ends.
        reslist = resourceManagement.getResourcesBySystemId("27");
        for(Resource r : reslist){
            System.out.println("Setting Resource " + r.getName() + " Online for CMS65516Test. AdminState:" + r.getAdministrationState() + ", OpState:" + r.getOperationalState() + ". User Info:" + r.getUserName() + ", userCount:" + r.getUserCount());
            resourceManagement.setResourceOnline(r.getId());
        }
        }
        // Waits up to 60000 ms for the first created process to reach COMPLETED; since only one
        // work order was created, that is the only process.
        ProcessUtils.sleepUntilStatus(getCreatedProcesses().iterator().next().getId(), 60000, ProcessStatus.COMPLETED);
        TimeUnit.SECONDS.sleep(WAIT_FOR_ELASTICSEARCH);

        for (WorkflowProcess wp : getCreatedProcesses())
            assertLogsCorrectForCompletedDefaultTemplate(wp.getProcessDefinition(), wp.getId());
    }

    /**
     * Expects the log set of a finished run: 9 node logs, 8 status-per-resource logs beginning
     * QUEUED, RUNNING, QUEUED, RUNNING, and 8 message logs that are all Echo, typed control when
     * outgoing and ack when incoming. The 10 s sleep adds to the caller's wait before any read.
     */
    private void assertLogsCorrectForCompletedDefaultTemplate(WorkflowTemplate defaultTemplate, long id) throws Exception {
        System.out.println("Inspecting logs for WO id " + id);
        Thread.sleep(10000);
        // Reads at most 10 node logs from offset 0, so the expected 9 fit in one page and a single
        // extra log would still show up as 10.
        List<NodeLog> nodeLogs = wflService.findNodeLogs(defaultTemplate, id, 0, 10);
        assertEquals(nodeLogs.size(), 9);

        List<ProcessStatusPerResourceLog> statusPerResourceLogs = getstatusPerResourceLogs(id);
        assertEquals(statusPerResourceLogs.size(), 8);
        // i takes only 0 and 2, so entries 0 to 3 are checked for order; entries 4 to 7 are only
        // counted.
        for (int i = 0; i < 4; i += 2) {
            assertEquals(statusPerResourceLogs.get(i).getOperationalStatus(), ProcessStatus.QUEUED);
            assertEquals(statusPerResourceLogs.get(i + 1).getOperationalStatus(), ProcessStatus.RUNNING);
        }

        List<MessageLog> messageLogs = getMessageLogs(id);
        assertEquals(messageLogs.size(), 8);
        for (MessageLog ml : messageLogs) {
            WorkflowMessageLog wml = ml.getLog();
            // Parsing each stored message makes the test fail with an exception if a logged
            // message is not well-formed XML or if the unmarshaller throws on it.
            getWorkflowMessage(wml);
            if (!wml.isIncoming()) {
                assertEquals(wml.getMessageName(), "Echo");
                assertEquals(wml.getMessageType(), "control");
            } else {
                assertEquals(wml.getMessageName(), "Echo");
                assertEquals(wml.getMessageType(), "ack");
            }
        }
    }

    /**
     * LogReader returns the general ProcessLog type; each cast throws ClassCastException if an
     * entry is not a ProcessStatusPerResourceLog.
     */
    private List<ProcessStatusPerResourceLog> getstatusPerResourceLogs(long id) throws Exception {
        List<ProcessLog> statusProcessLogs = logReader.getLogs(id, ProcessStatusPerResourceLog.class);
        List<ProcessStatusPerResourceLog> processStatusPerResourceLogs = new ArrayList<ProcessStatusPerResourceLog>();
        for (ProcessLog log: statusProcessLogs)
            processStatusPerResourceLogs.add((ProcessStatusPerResourceLog) log);
        return processStatusPerResourceLogs;
    }

    /**
     * Same narrowing as above, for message logs read by process id.
     */
    private List<MessageLog> getMessageLogs(long id) throws Exception {
        List<ProcessLog> messageProcessLogs = logReader.getLogs(id, MessageLog.class);
        List<MessageLog> messageLogs = new ArrayList<MessageLog>();
        for (ProcessLog log: messageProcessLogs)
            messageLogs.add((MessageLog) log);
        return messageLogs;
    }

    /**
     * Turns the XML text stored in a message log into a WorkflowMessage by way of a DOM document.
     */
    private WorkflowMessage getWorkflowMessage(WorkflowMessageLog wml) throws Exception {
        String message = wml.getMessage();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Don't resolve external entities from stored messages
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        InputSource inputSource = new InputSource(new StringReader(message));
        inputSource.setCharacterStream(new StringReader(message));
        Document doc = documentBuilder.parse(inputSource);
        return Unmarshaller.unmarshal(doc);
    }

    /**
     * start is passed to each createWorkOrder call; this test passes false so the process starts
     * only after the resources are offline.
     */
    private void createWorkOrders(int numWOs, boolean start) throws Exception {
        for (int i = 0; i < numWOs; i++)
            createWorkOrder(DEFAULT_TEMPLATE, start);
    }

    private WorkflowProcess createWorkOrder(String templateName, boolean start) throws Exception {
        WorkflowTemplate template = TestUtil.getService(ITemplateService.class).getTemplateByName(templateName);
        // The process factory comes from the jBPM configuration under the key
        // jbpm.process.factory; each new process gets priority P10 and an empty variable map.
        IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
        WorkflowProcess wp = factory.create(template, ProcessPriority.P10, new HashMap());
        // The process reloaded by id, not the one the factory returned, is added to the base
        // class's created-process list that the test iterates.
        getCreatedProcesses().add(ProcessUtils.get(wp.getId()));
        if (start) 
            ProcessUtils.getProcessManager().start(wp.getRootToken());
        return wp;
    }
}
