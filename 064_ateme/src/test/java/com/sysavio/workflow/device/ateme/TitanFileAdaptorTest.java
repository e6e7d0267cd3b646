package com.sysavio.workflow.device.ateme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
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

import stubs.devices.TitanServer;

/**
 * A transcode job is submitted to the transcoder over a BEEP session and waited for: progress
 * goes to the workflow as task-update acks and the complete job is acked; a job that fails on
 * the transcoder, or a file it does not take, is nacked with its reason under the name the engine
 * reads.
 */
public class TitanFileAdaptorTest {

    private TitanServer device;
    private final List<WorkflowMessage> progress = Collections.synchronizedList(new ArrayList<WorkflowMessage>());
    private final Progress executor = new Progress();

    @Before
    public void setUp() throws Exception {
        device = new TitanServer(0);
        new Thread(device).start();
        ServiceRegistry.getDefault().register("commandExecutor", executor);
    }

    @After
    public void tearDown() throws Exception {
        ServiceRegistry.getDefault().unregister(executor);
        device.close();
    }

    @Test
    public void jobIsSubmittedAndFollowedToCompletion() throws Exception {
        TitanFileAdaptor adaptor = new TitanFileAdaptor();
        WorkflowMessage submitted = send(adaptor, submit("movie.mxf"));
        assertEquals(WorkflowMessage.MessageType.ack, submitted.getType());
        assertEquals("ok", submitted.getValue("code"));
        String uuid = submitted.getValue("uuid");
        assertTrue(TitanFileAdaptor.isValidUUID(uuid));

        WorkflowMessage wait = message("01TF03", 2L);
        wait.putValue("uuid", uuid);
        wait.putValue("delay", "1");
        assertTrue(adaptor.canDeliver(request(wait)));
        WorkflowMessage done = send(adaptor, wait);

        assertEquals(WorkflowMessage.MessageType.ack, done.getType());
        assertEquals("complete", done.getValue("status"));
        assertEquals(2, progress.size());
        assertEquals("50", progress.get(1).getCommand().getParameterValue("percent"));
    }

    @Test
    public void failedJobIsNacked() throws Exception {
        TitanFileAdaptor adaptor = new TitanFileAdaptor();
        String uuid = send(adaptor, submit("fail.mxf")).getValue("uuid");

        WorkflowMessage wait = message("01TF03", 3L);
        wait.putValue("uuid", uuid);
        wait.putValue("delay", "1");
        WorkflowMessage failed = send(adaptor, wait);

        assertEquals(WorkflowMessage.MessageType.nack, failed.getType());
        assertEquals("cannot decode input", failed.getValue("error-message"));

        WorkflowMessage refused = send(adaptor, submit("notes.txt"));
        assertEquals(WorkflowMessage.MessageType.nack, refused.getType());
        assertEquals("File not supported", refused.getValue("error-message"));
    }

    private WorkflowMessage submit(String file) {
        WorkflowMessage submit = message("01TF01", 1L);
        submit.putValue("JobName", file);
        submit.putValue("PresetName", "HD H.264");
        submit.putValue("InputFilePath", "/media/in/" + file);
        submit.putValue("OutputFilePath", "/media/out/" + file + ".mp4");
        return submit;
    }

    private WorkflowMessage message(String uid, long key) {
        return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(key));
    }

    private IAdaptorRequest request(WorkflowMessage message) throws Exception {
        List<IDestination> destinations = new ArrayList<IDestination>();
        destinations.add(new HTTPDevice("beep://127.0.0.1:" + device.getPort(), "titan"));
        return new AdaptorRequestImpl(new WPCLConverter().convert(message), destinations);
    }

    private WorkflowMessage send(TitanFileAdaptor adaptor, WorkflowMessage message) throws Exception {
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
