/*
 * Runs the encoder adaptor against a stub REST server started fresh for each test. The tests check
 * the launch reply, the wait-until-done reply with its progress reports, a failed job's nack, a
 * launch with a large numeric variable, and a heartbeat that times out. setUp starts the stub and
 * registers Progress under "commandExecutor", and tearDown undoes both in reverse order. Each
 * exchange goes the same way: WPCLConverter turns a WorkflowMessage into wire form, it is paired
 * with an HTTPDevice destination at the stub's port and passed to transmit, and the reply is
 * converted back for the assertions.
 */
package com.sysavio.workflow.device.envivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.device.envivio.client.EnvivioRestClient;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.devices.EnvivioServer;

/**
 * An encoding job is launched on the device's REST API and waited for: the registry's question
 * "can you deliver the wait message" is answered yes, progress goes to the workflow as
 * task-update acks, and the finished job is acked; a failed job is nacked with its message.
 */
public class EnvivioAdaptorTest {

    private EnvivioServer device;
    /**
     * Collects every message Progress receives. It is synchronized so it can be filled and read
     * from different threads, and it is empty at the start of each test because JUnit builds a new
     * test object for each test method.
     */
    private final List<WorkflowMessage> progress = Collections.synchronizedList(new ArrayList<WorkflowMessage>());
    /**
     * Kept in a field so that tearDown unregisters the very object that setUp registered.
     */
    private final Progress executor = new Progress();

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of port to the stub; request() reads the real port back through
        // getPort() instead of assuming one.
        device = new EnvivioServer(0);
        device.start();
        ServiceRegistry.getDefault().register("commandExecutor", executor);
    }

    @After
    public void tearDown() {
        ServiceRegistry.getDefault().unregister(executor);
        device.stop();
    }

    @Test
    public void jobIsLaunchedAndFollowedToCompletion() throws Exception {
        EnvivioAdaptor adaptor = new EnvivioAdaptor();
        WorkflowMessage launch = launch("movie.mxf");
        WorkflowMessage launched = send(adaptor, launch);
        assertEquals(WorkflowMessage.MessageType.ack, launched.getType());
        String jobId = launched.getValue("JobId");
        assertNotNull(jobId);

        // The wait message carries the JobId from the launch reply and a delay of 1, and
        // canDeliver is asked about it before it is sent.
        WorkflowMessage wait = message("01ea03", 2L);
        wait.putValue("JobId", jobId);
        wait.putValue("delay", "1");
        assertTrue(adaptor.canDeliver(request(wait)));
        WorkflowMessage done = send(adaptor, wait);

        assertEquals(WorkflowMessage.MessageType.ack, done.getType());
        assertEquals("success", done.getValue("Status"));
        assertEquals(1, progress.size());
        // The single progress report is a command whose percent parameter is 50.
        assertEquals("50", progress.get(0).getCommand().getParameterValue("percent"));
    }

    @Test
    public void failedJobIsNacked() throws Exception {
        EnvivioAdaptor adaptor = new EnvivioAdaptor();
        String jobId = send(adaptor, launch("fail.mxf")).getValue("JobId");

        WorkflowMessage status = message("01ea02", 3L);
        status.putValue("JobId", jobId);
        WorkflowMessage failed = send(adaptor, status);

        assertEquals(WorkflowMessage.MessageType.nack, failed.getType());
        // The error text ends with the input URL that launch() built for fail.mxf.
        assertEquals("cannot read file:///media/in/fail.mxf", failed.getValue("error-message"));
    }

    @Test
    public void jobWithALongNumericVariableIsLaunched() throws Exception {
        WorkflowMessage launch = launch("movie.mxf");
        launch.putValue("varName1", "orderId");
        // 12345678901 does not fit in an int, whose limit is 2147483647, and the test requires the
        // launch to be acked anyway.
        launch.putValue("varValue1", "12345678901");
        assertEquals(WorkflowMessage.MessageType.ack, send(new EnvivioAdaptor(), launch).getType());
    }

    @Test(timeout = 45000)
    public void heartbeatOfADeviceThatNeverAnswersTimesOut() throws Exception {
        // A loopback listener with backlog 1 that never calls accept. A connection can still be
        // queued, but no HTTP reply is ever written, so checkAlive can end only with
        // SocketTimeoutException; the 45-second test timeout bounds the wait.
        ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            EnvivioRestClient.checkAlive("http://127.0.0.1:" + stalled.getLocalPort() + "/api/heartbeat");
            fail("a device that never answers was reported alive");
        } catch (SocketTimeoutException expected) {
            // the heartbeat fails instead of waiting for ever
        } finally {
            // Closed in finally so the port is released whether the check times out, returns or
            // throws something else.
            stalled.close();
        }
    }

    private WorkflowMessage launch(String file) {
        WorkflowMessage launch = message("01ea01", 1L);
        launch.putValue("presetId", "hd-h264");
        launch.putValue("inputFilename", "file:///media/in/" + file);
        launch.putValue("outputFilename", "file:///media/out/" + file + ".mp4");
        return launch;
    }

    private WorkflowMessage message(String uid, long key) {
        return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(key));
    }

    private IAdaptorRequest request(WorkflowMessage message) throws Exception {
        List<IDestination> destinations = new ArrayList<IDestination>();
        // Exactly one destination, pointed at the stub's actual port.
        destinations.add(new HTTPDevice("http://127.0.0.1:" + device.getPort(), "eod"));
        return new AdaptorRequestImpl(new WPCLConverter().convert(message), destinations);
    }

    private WorkflowMessage send(EnvivioAdaptor adaptor, WorkflowMessage message) throws Exception {
        // Converts the message to wire form, transmits it, and converts the reply's message back
        // into a WorkflowMessage.
        return new WPCLConverter().convert(adaptor.transmit(request(message)).getMessage());
    }

    /**
     * Receives commands under the name commandExecutor: execute records the message in progress
     * and returns it unchanged, executeImmediate does the same, and start and stop do nothing.
     */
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
