/*
 * Runs the media-service adaptor against a stub REST server, started for each test, that requires
 * a token. The tests cover launching a job and waiting for it with one progress report, a failed
 * job's nack carrying its output error, and a nack for a non-numeric delay. setUp starts the stub,
 * sets the token system property and registers Progress under "commandExecutor", and tearDown
 * undoes all three. Each exchange converts a WorkflowMessage to wire form, sends it through
 * transmit to an HTTPDevice at the stub's port, and converts the reply back.
 */
package com.sysavio.workflow.device.mkio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import stubs.devices.MkioServer;

/**
 * A job is launched on the media services' REST API (asset, then job) and waited for: the
 * registry's question "can you deliver the wait message" is answered yes, progress goes to the
 * workflow as task-update acks and the finished job is acked; a failed job is nacked with its
 * output's error.
 */
public class MkioAdaptorTest {

    private MkioServer device;
    /**
     * A synchronized list of what Progress receives. JUnit makes a new test object for each test,
     * so the list starts empty each time.
     */
    private final List<WorkflowMessage> progress = Collections.synchronizedList(new ArrayList<WorkflowMessage>());
    private final Progress executor = new Progress();

    @Before
    public void setUp() throws Exception {
        // Port 0 leaves the choice of port to the stub. The same token is given to the stub here
        // and to the system property below.
        device = new MkioServer(0, "secret");
        device.start();
        // The key has the "<resource>.<key>" form that MkioProperties.getProperty checks first,
        // with mkio-test, the destination name used in request(), as the resource.
        System.setProperty("mkio-test.token", "secret");
        ServiceRegistry.getDefault().register("commandExecutor", executor);
    }

    @After
    public void tearDown() {
        ServiceRegistry.getDefault().unregister(executor);
        // System properties are shared by the whole JVM, so the token is removed before later
        // tests run.
        System.clearProperty("mkio-test.token");
        device.stop();
    }

    @Test
    public void jobIsLaunchedAndFollowedToCompletion() throws Exception {
        MkioAdaptor adaptor = new MkioAdaptor();
        WorkflowMessage launched = send(adaptor, launch("movie.mp4"));
        assertEquals(WorkflowMessage.MessageType.ack, launched.getType());
        String jobId = launched.getValue("JobId");
        assertNotNull(jobId);

        // The wait message reuses the JobId from the launch reply and carries a delay of 1.
        WorkflowMessage wait = job("01oa03", 2L, jobId);
        wait.putValue("delay", "1");
        assertTrue(adaptor.canDeliver(request(wait)));
        WorkflowMessage done = send(adaptor, wait);

        assertEquals(WorkflowMessage.MessageType.ack, done.getType());
        // Status is expected as Finished, the same state name that GetJobResponse.isSuccess tests
        // for.
        assertEquals("Finished", done.getValue("Status"));
        assertEquals(1, progress.size());
        assertEquals("50", progress.get(0).getCommand().getParameterValue("percent"));
    }

    @Test
    public void failedJobIsNacked() throws Exception {
        MkioAdaptor adaptor = new MkioAdaptor();
        String jobId = send(adaptor, launch("fail.mp4")).getValue("JobId");

        WorkflowMessage failed = send(adaptor, job("01oa02", 3L, jobId));

        assertEquals(WorkflowMessage.MessageType.nack, failed.getType());
        // The text combines the output error's message with its code and category, in the form
        // message (code=..., category=...).
        assertEquals("Cannot read [fail.mp4] (code=ContentMalformed, category=Content)", failed.getValue("error-message"));
    }

    @Test
    public void waitWithANonNumericDelayIsNacked() throws Exception {
        // The delay "soon" is not a number, and the message is expected to be nacked rather than
        // waited on.
        WorkflowMessage wait = job("01oa03", 4L, "job-1");
        wait.putValue("delay", "soon");

        assertEquals(WorkflowMessage.MessageType.nack, send(new MkioAdaptor(), wait).getType());
    }

    private WorkflowMessage launch(String file) {
        WorkflowMessage launch = message("01oa01", 1L);
        launch.putValue("ProjectName", "vod");
        // The asset name comes from the file name with its dots replaced: movie.mp4 gives
        // asset-movie-mp4.
        launch.putValue("AssetName", "asset-" + file.replace('.', '-'));
        launch.putValue("ContainerName", "media");
        launch.putValue("StorageAccountName", "store");
        launch.putValue("presetId", "H264MultipleBitrate720p");
        launch.putValue("inputFilename", file);
        return launch;
    }

    /**
     * Wait and status messages share the project, the preset and the job id; only the UID, the key
     * and an optional delay differ.
     */
    private WorkflowMessage job(String uid, long key, String jobId) {
        WorkflowMessage job = message(uid, key);
        job.putValue("ProjectName", "vod");
        job.putValue("presetId", "H264MultipleBitrate720p");
        job.putValue("JobId", jobId);
        return job;
    }

    private WorkflowMessage message(String uid, long key) {
        return new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(key));
    }

    private IAdaptorRequest request(WorkflowMessage message) throws Exception {
        List<IDestination> destinations = new ArrayList<IDestination>();
        // The second argument, mkio-test, matches the prefix of the token system property set in
        // setUp.
        destinations.add(new HTTPDevice("http://127.0.0.1:" + device.getPort(), "mkio-test"));
        return new AdaptorRequestImpl(new WPCLConverter().convert(message), destinations);
    }

    private WorkflowMessage send(MkioAdaptor adaptor, WorkflowMessage message) throws Exception {
        return new WPCLConverter().convert(adaptor.transmit(request(message)).getMessage());
    }

    /**
     * Receives commands under the name commandExecutor: execute records the message and returns it
     * unchanged, executeImmediate does the same, and start and stop do nothing.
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
