/*
 * Drives RhozetAdaptor against an in-process RhozetServer stub. Each WorkflowMessage is converted
 * with WPCLConverter into a request addressed to the stub's port and passed to transmit, and the
 * reply is converted back. The Progress executor is registered in the default ServiceRegistry as
 * commandExecutor and records every message it is given, which is where the tests expect the
 * adaptor's task-update reports to appear.
 */
package com.sysavio.workflow.device.Rhozet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommandExecutor;
import com.sysavio.workflow.message.util.WPCLConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.devices.RhozetServer;

/**
 * A transcode job is queued on the transcoder over its TCP API, then waited for: each poll
 * reports progress to the workflow as a task-update ack, and the completed job is acked.
 */
public class RhozetAdaptorTest {

    private RhozetServer device;
    /**
     * A synchronized wrapper: it is filled through the registered executor and read by the test's
     * assertions.
     */
    private final List<WorkflowMessage> progress = Collections.synchronizedList(new ArrayList<WorkflowMessage>());
    private final Progress executor = new Progress();

    @Before
    public void setUp() throws Exception {
        // Built with port 0; the port actually used is read back through getPort each time a
        // request is built.
        device = new RhozetServer(0);
        new Thread(device).start();
        // The registered name matches what Progress returns from getServiceName.
        ServiceRegistry.getDefault().register("commandExecutor", executor);
    }

    @After
    public void tearDown() throws Exception {
        ServiceRegistry.getDefault().unregister(executor);
        device.close();
    }

    @Test
    public void jobIsSubmittedAndFollowedToCompletion() throws Exception {
        RhozetAdaptor adaptor = new RhozetAdaptor();
        WorkflowMessage submit = message("01tt03", 1L);
        submit.putValue("filePath", "/media/in/movie.mpg");
        submit.putValue("destinationFolder", "/media/out");
        // canDeliver gets the same kind of request that transmit will get for this message.
        assertTrue(adaptor.canDeliver(request(submit)));

        WorkflowMessage queued = send(adaptor, submit);
        assertEquals(WorkflowMessage.MessageType.ack, queued.getType());
        // The job id from the submit ack is the one that the later wait and status messages carry.
        String jobId = queued.getValue("jobId");
        assertNotNull(jobId);

        WorkflowMessage wait = message("01tt07", 2L);
        wait.putValue("jobId", jobId);
        wait.putValue("delay", "1");
        WorkflowMessage done = send(adaptor, wait);

        assertEquals(WorkflowMessage.MessageType.ack, done.getType());
        assertEquals("COMPLETED", done.getValue("JobStatus"));
        // The final ack carries percent 100 in its command, while the first recorded progress
        // message, a task-update, carries 25.
        assertEquals("100", done.getCommand().getParameterValue("percent"));
        assertFalse(progress.isEmpty());
        assertEquals("task-update", progress.get(0).getCommand().getName());
        assertEquals("25", progress.get(0).getCommand().getParameterValue("percent"));
    }

    @Test
    public void failedJobIsNackedWithTheDeviceError() throws Exception {
        RhozetAdaptor adaptor = new RhozetAdaptor();
        WorkflowMessage submit = message("01tt03", 3L);
        // The tests expect the stub to fail this file: the first status poll must ack and the
        // second must nack.
        submit.putValue("filePath", "/media/in/fail.mpg");
        submit.putValue("destinationFolder", "/media/out");
        String jobId = send(adaptor, submit).getValue("jobId");

        WorkflowMessage status = message("01tt04", 4L);
        status.putValue("jobId", jobId);
        assertEquals(WorkflowMessage.MessageType.ack, send(adaptor, status).getType());
        // The same status message is sent a second time. This answer must be a nack whose Reason
        // holds the device's error text and equals error-message.
        WorkflowMessage failed = send(adaptor, status);

        assertEquals(WorkflowMessage.MessageType.nack, failed.getType());
        assertTrue(failed.getValue("Reason"), failed.getValue("Reason").contains("Cannot decode"));
        assertEquals(failed.getValue("Reason"), failed.getValue("error-message"));
    }

    private WorkflowMessage message(String uid, long key) {
        return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(key));
    }

    private IAdaptorRequest request(WorkflowMessage message) throws Exception {
        List<IDestination> destinations = new ArrayList<IDestination>();
        // The address is the stub's host and current port; the third argument is passed as given.
        destinations.add(new TCPDevice("127.0.0.1", device.getPort(), "carbon"));
        return new AdaptorRequestImpl(new WPCLConverter().convert(message), destinations);
    }

    private WorkflowMessage send(RhozetAdaptor adaptor, WorkflowMessage message) throws Exception {
        // transmit's response message is converted back to a WorkflowMessage with a fresh
        // WPCLConverter.
        return new WPCLConverter().convert(adaptor.transmit(request(message)).getMessage());
    }

    private class Progress implements ICommandExecutor, Service {
        /**
         * Records each message and returns it unchanged; executeImmediate goes through the same
         * path.
         */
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
