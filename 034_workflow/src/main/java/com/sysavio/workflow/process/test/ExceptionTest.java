/*
 * Runs templates that raise exceptions under local and global handlers (catch, ignore, retry,
 * fail) and asserts the resulting process status, either completion or ERROR, within
 * DEFAULT_WAIT_TIME. For subprocess templates it also reads the child process, through the
 * parent's root token or subprocess set, and checks the child's own status. The retry tests also
 * count MessageLog entries fetched through a LogReader. That reader is built on an Elasticsearch
 * transport client created once in setup, which must run before any test that reads logs.
 */
package com.sysavio.workflow.process.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.log.entities.MessageLog;
import com.sysavio.workflow.log.file.LogReader;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ESTransportClient;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.transport.TransportClient;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * testNG test class to test exception related tests
 */

public class ExceptionTest extends NormalTestBase {
    /**
     * Default wait time in milliseconds for completion of process. Process is considered failed if it doesn't complete by this time.
     */
    private static final int DEFAULT_WAIT_TIME = 5 * 60 * 1000; // 5 minutes

    /**
     * Created once per class in setup and used only to build logReader.
     */
    private TransportClient client;
    private LogReader logReader;

    /**
     * elasticsearch does not setup indices in realtime, so wait these many seconds before determining if all processes are complete.
     */
    private static final int WAIT_FOR_ELASTICSEARCH = 20;

    @BeforeClass
    protected void setup() throws IOException {
        // Runs once before the tests in this class; logReader depends on the client created here.
        this.client = ESTransportClient.getTransportClient();
        logReader = new LogReader(client);
    }

    @Test
    public void testCatchException() throws Exception {
        WorkflowProcess wp = run("exception-catch-template");
        // The boolean from sleepUntilComplete is the whole check here and in the other completion
        // tests: false after 300000 ms fails the test.
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
    }

    @Test
    public void testIgnoreException() throws Exception {
        WorkflowProcess wp = run("exception-ignore-template");
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
    }

    @Test
    public void testRetryException() throws Exception {
        WorkflowProcess wp = run("exception-retry-template");
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
        // Waits a further 20 seconds after completion so the log documents are indexed before
        // counting; without this wait the count could come up short of the expected six.
        TimeUnit.SECONDS.sleep(WAIT_FOR_ELASTICSEARCH);

        // count the message logs written for the process
        int totalmessageLogs = logReader.getLogs(wp.getId(), MessageLog.class).size();
        assertEquals(totalmessageLogs, 6);

    }

    @Test
    public void testGlobalCatchException() throws Exception {
        WorkflowProcess wp = run("global-exception-catch-template");
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
    }

    @Test
    public void testGlobalIgnoreException() throws Exception {
        WorkflowProcess wp = run("global-exception-ignore-template");
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
    }

    @Test
    public void testGlobalFailException() throws Exception {
        WorkflowProcess wp = run("global-exception-nack-message-template");
        // Here the global handler is expected to leave the process in ERROR rather than let it
        // complete.
        assertTrue(ProcessUtils.sleepUntilStatus(wp.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));

    }

    @Test
    public void testGlobalRetryException() throws Exception {
        WorkflowProcess wp = run("global-exception-retry-template");
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
        TimeUnit.SECONDS.sleep(WAIT_FOR_ELASTICSEARCH);

        // count the message logs written for the process
        int totalmessageLogs = logReader.getLogs(wp.getId(), MessageLog.class).size();
        // Same indexing wait and log count as testRetryException, applied to the template whose
        // retry handler is global.
        assertEquals(totalmessageLogs, 6);

    }

    @Test
    public void testGlobalFailNodeIgnoreException() throws Exception {
        WorkflowProcess wp = run("global-fail-node-ignore-exception-test");
        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
    }

    @Test
    public void testSubProcessGlobalFailException() throws Exception {
        WorkflowProcess wp = run("subprocess-global-fail-exception-parent-template");
        assertTrue(ProcessUtils.sleepUntilStatus(wp.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));
        // Reloads the parent after it fails so its root token's subprocess reference can be read,
        // then waits for that child to fail as well.
        WorkflowProcess child = ProcessUtils.get(wp.getId()).getRootToken().getSubProcessInstance();
        assertTrue(ProcessUtils.sleepUntilStatus(child.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));
    }

    @Test
    public void testSubProcessGlobalIgnoreException() throws Exception {
        WorkflowProcess wp = run("subprocess-global-ignore-exception-parent-template");
        long id = wp.getId();

        // Ensure that the process is still running
        assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));
        // Give some time for the subprocess to start (if not it's probably done)
        TimeUnit.SECONDS.sleep(5);
        // Takes the first subprocess from the parent's set; if the set is empty, next() throws
        // NoSuchElementException and the test fails. The child is then awaited before the parent.
        long childId = ProcessUtils.get(id).getSubProcessInstances().iterator().next().getId();
        assertTrue(ProcessUtils.sleepUntilComplete(childId, DEFAULT_WAIT_TIME));
        assertTrue(ProcessUtils.sleepUntilComplete(id, DEFAULT_WAIT_TIME));
    }

    @Test
    public void testParentGlobalIgnoreException() throws Exception {
        WorkflowProcess wp = run("parent-global-ignore-subprocess-unhandled-exception");
        long id = wp.getId();

        // Get Subprocess id
        assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));
        // Give some time for the subprocess to start (if not it's probably done)
        TimeUnit.SECONDS.sleep(5);
        // The child is read before waiting on the parent. The parent is then expected to complete
        // while the child ends in ERROR, unlike testParentGlobalFailException, where both end in
        // ERROR.
        WorkflowProcess child = ProcessUtils.get(id).getRootToken().getSubProcessInstance();

        assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), DEFAULT_WAIT_TIME));
        assertTrue(ProcessUtils.sleepUntilStatus(child.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));
    }

    @Test
    public void testParentGlobalFailException() throws Exception {
        WorkflowProcess wp = run("parent-global-fail-subprocess-unhandled-exception");
        long id = wp.getId();

        // Get Subprocess id
        assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));
        // Give some time for the subprocess to start (if not it's probably done)
        TimeUnit.SECONDS.sleep(5);
        WorkflowProcess child = ProcessUtils.get(id).getRootToken().getSubProcessInstance();

        assertTrue(ProcessUtils.sleepUntilStatus(wp.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));
        assertTrue(ProcessUtils.sleepUntilStatus(child.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));
    }

    @Test
    public void testSubProcessGlobalCatchException() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // The act and exp parameters are passed to the template as given; with these values both
        // parent and child are expected to end in ERROR.
        params.put("act", 0);
        params.put("exp", 1);
        WorkflowProcess wp = run("subprocess-global-catch-exception-parent-template", params);
        long id = wp.getId();

        TimeUnit.SECONDS.sleep(5); // small pause before subprocess script executes
        // Unlike the other subprocess tests, there is no BUSY check first, so only the five-second
        // sleep gives the child time to start before it is looked up.
        WorkflowProcess child = ProcessUtils.get(id).getRootToken().getSubProcessInstance();
        assertTrue(ProcessUtils.sleepUntilStatus(wp.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));
        assertTrue(ProcessUtils.sleepUntilStatus(child.getId(), DEFAULT_WAIT_TIME, ProcessStatus.ERROR));
    }
}
