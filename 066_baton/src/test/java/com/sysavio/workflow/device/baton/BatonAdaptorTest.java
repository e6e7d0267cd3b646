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

    @Before
    public void setUp() throws Exception {
        device = new BatonServer(0, "Broadcast HD");
        device.start();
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

    @Test
    public void unknownTaskIsNacked() throws Exception {
        WorkflowMessage status = message("01bv02", 3L);
        status.putValue("taskId", "42");
        WorkflowMessage failed = send(status);

        assertEquals(WorkflowMessage.MessageType.nack, failed.getType());
        assertTrue(failed.getValue("error-message"), failed.getValue("error-message").contains("Task 42 not found"));
    }

    private WorkflowMessage message(String uid, long key) {
        return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(key));
    }

    private IAdaptorRequest request(WorkflowMessage message) throws Exception {
        List<IDestination> destinations = new ArrayList<IDestination>();
        destinations.add(new HTTPDevice("http://127.0.0.1:" + device.getPort(), "baton"));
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
