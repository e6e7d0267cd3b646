package com.sysavio.workflow.device.baton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.conf.AdaptorConfigurationImpl;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.devices.BatonServer;

/**
 * A media file is put through a test plan over XML-RPC and the task is waited for: progress goes
 * to the workflow as task-update acks and the verified task is acked with its result; a task
 * whose test plan could not be run is nacked.
 */
public class BatonAdaptorTest {

    private BatonServer device;
    private final List<WorkflowMessage> progress = Collections.synchronizedList(new ArrayList<WorkflowMessage>());
    private final Progress executor = new Progress();
    private BatonAdaptor adaptor;
    private String connection;

    @Before
    public void setUp() throws Exception {
        device = new BatonServer(0, "Broadcast HD");
        device.start();
        connection = "http://127.0.0.1:" + device.getPort();
        ServiceRegistry.getDefault().register("commandExecutor", executor);
        adaptor = new BatonAdaptor();
        adaptor.init(new AdaptorConfigurationImpl());
    }

    @After
    public void tearDown() {
        ServiceRegistry.getDefault().unregister(executor);
        device.stop();
    }

    @Test
    public void testPlanIsRunAndWaitedFor() throws Exception {
        WorkflowMessage run = message("01bv01", 1L);
        run.putValue("testPlanName", "Broadcast HD");
        run.putValue("sourceFile", "/media/in/movie.mxf");
        assertTrue(adaptor.canDeliver(request(run)));
        WorkflowMessage queued = send(run);
        assertEquals(WorkflowMessage.MessageType.ack, queued.getType());
        String taskId = queued.getValue("taskId");
        assertNotNull(taskId);

        WorkflowMessage wait = message("01bv10", 2L);
        wait.putValue("taskId", taskId);
        wait.putValue("delay", "1");
        WorkflowMessage done = send(wait);

        assertEquals(WorkflowMessage.MessageType.ack, done.getType());
        assertEquals("Pass", done.getValue("status"));
        assertEquals(1, progress.size());
        assertEquals("50", progress.get(0).getCommand().getParameterValue("percent"));
    }

    /**
     * The reports of a verified task and its test plan are written where the messages name, and the
     * finished task is deleted.
     */
    @Test
    public void reportsAndTestPlanOfAVerifiedTaskAreWritten() throws Exception {
        WorkflowMessage run = message("01bv01", 4L);
        run.putValue("testPlanName", "Broadcast HD");
        run.putValue("sourceFile", "/media/in/movie.mxf");
        String taskId = send(run).getValue("taskId");
        WorkflowMessage wait = message("01bv10", 5L);
        wait.putValue("taskId", taskId);
        wait.putValue("delay", "1");
        send(wait);

        File folder = Files.createTempDirectory("baton").toFile();
        String report = new File(folder, "report").getPath();
        for (String uid : new String[] { "01bv06", "01bv03", "01bv12" }) {
            WorkflowMessage get = message(uid, 6L);
            get.putValue("taskId", taskId);
            get.putValue("reportFile", report);
            assertEquals(uid, WorkflowMessage.MessageType.ack, send(get).getType());
        }
        assertTrue(read(report + ".xml").contains("result=\"Pass\""));
        assertTrue(read(report + ".pdf").startsWith("%PDF"));
        assertTrue(read(report).contains("<Result>Pass</Result>"));

        WorkflowMessage plan = message("01bv13", 7L);
        plan.putValue("testPlanName", "Broadcast HD");
        plan.putValue("testPlanFile", new File(folder, "plan.xml").getPath());
        send(plan);
        assertTrue(read(folder + "/plan.xml").contains("<Task id=\"" + taskId + "\""));

        WorkflowMessage delete = message("01bv04", 8L);
        delete.putValue("taskId", taskId);
        assertEquals(taskId, send(delete).getValue("taskId"));
    }

    /**
     * A media file is profiled and waited for, its profile is written, and the profile is deleted.
     */
    @Test
    public void fileIsProfiledAndItsProfileWritten() throws Exception {
        WorkflowMessage profile = message("01bv07", 9L);
        profile.putValue("sourceFile", "/media/in/movie.mxf");
        String profilerId = send(profile).getValue("profilerId");

        WorkflowMessage wait = message("01bv11", 10L);
        wait.putValue("profilerId", profilerId);
        wait.putValue("delay", "1");
        assertEquals("Finished", send(wait).getValue("status"));

        String metadata = Files.createTempDirectory("baton").resolve("movie").toString();
        WorkflowMessage get = message("01bv05", 11L);
        get.putValue("profilerId", profilerId);
        get.putValue("metaDataReportFile", metadata);
        assertEquals(WorkflowMessage.MessageType.ack, send(get).getType());
        assertTrue(read(metadata + ".xml").contains("container=\"MXF\""));

        WorkflowMessage delete = message("01bv09", 12L);
        delete.putValue("profilerId", profilerId);
        assertEquals("true", send(delete).getValue("result"));
    }

    @Test
    public void unknownTaskIsNacked() throws Exception {
        WorkflowMessage status = message("01bv02", 3L);
        status.putValue("taskId", "42");
        WorkflowMessage failed = send(status);

        assertEquals(WorkflowMessage.MessageType.nack, failed.getType());
        assertTrue(failed.getValue("error-message"), failed.getValue("error-message").contains("Task 42 not found"));
    }

    /**
     * A media file on an FTP location that names no port is registered and put through the test plan.
     */
    @Test
    public void ftpSourceWithoutAPortIsRunThroughTheTestPlan() throws Exception {
        WorkflowMessage run = message("01bv01", 6L);
        run.putValue("testPlanName", "Broadcast HD");
        run.putValue("sourceFile", "ftp://operator:secret@127.0.0.1/media/in/movie.mxf");
        WorkflowMessage queued = send(run);

        assertEquals(queued.getValue("error-message"), WorkflowMessage.MessageType.ack, queued.getType());
    }

    /**
     * A connection string naming a user without a password reaches the device all the same.
     */
    @Test
    public void connectionWithAUserAndNoPasswordReachesTheDevice() throws Exception {
        connection = "http://operator@127.0.0.1:" + device.getPort();
        WorkflowMessage status = message("01bv02", 5L);
        status.putValue("taskId", "42");
        WorkflowMessage failed = send(status);

        assertTrue(failed.getValue("error-message"), failed.getValue("error-message").contains("Task 42 not found"));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
    }

    private WorkflowMessage message(String uid, long key) {
        return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(key));
    }

    private IAdaptorRequest request(WorkflowMessage message) throws Exception {
        List<IDestination> destinations = new ArrayList<IDestination>();
        destinations.add(new HTTPDevice(connection, "baton"));
        return new AdaptorRequestImpl(new WPCLConverter().convert(message), destinations);
    }

    private WorkflowMessage send(WorkflowMessage message) throws Exception {
        return new WPCLConverter().convert(adaptor.transmit(request(message)).getMessage());
    }

    private class Progress implements ICommandExecutor, Service {
        public WorkflowMessage execute(WorkflowMessage message) {
            progress.add(message);
            return message;
        }

        public WorkflowMessage executeImmediate(WorkflowMessage message) {
            return execute(message);
        }

        public String getServiceName() {
            return "commandExecutor";
        }

        public void start() {
        }

        public void stop() {
        }
    }
}
