/*
 * Drives processes into each operational status (busy, completed, error, cancelled, queued,
 * paused, branched) and checks the six action flags a WorkflowProcess reports for that status.
 * Each test starts a template with run and blocks in ensureProcessReachesStatus until the status
 * is reached or a timeout fails the test. It then reloads the process by id, so the flags reflect
 * the stored state, and passes a boolean array to verifyAllowedActions. The arrays are positional,
 * so their order must match the comment above each call.
 */
package com.sysavio.workflow.process.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

import org.testng.annotations.Test;

public class ChangeOperationalStatus extends SequentialTestBase {

    @Test
    public void testInProcess() throws Exception {
        WorkflowProcess wp = run("subprocess-children-template", new HashMap<String, Object>());
        long id = wp.getId();

        ensureProcessReachesStatus(id, 10000, ProcessStatus.BUSY);

        // Reloads by id because the instance returned by run was taken before the process became
        // busy.
        wp = ProcessUtils.get(id);
        // canBeCancelled, canBeDeleted, canBePaused, canBeRestarted, canBeResumed, canBeRetried
        verifyAllowedActions(wp, new boolean[] { true, false, true, false, false, false });
    }

    @Test
    public void testCompleted() throws Exception {
        WorkflowProcess wp = run("subprocess-children-template", new HashMap<String, Object>());
        long id = wp.getId();

        ensureProcessReachesStatus(id, 120000, ProcessStatus.COMPLETED);

        wp = ProcessUtils.get(id);
        // canBeCancelled, canBeDeleted, canBePaused, canBeRestarted, canBeResumed, canBeRetried
        verifyAllowedActions(wp, new boolean[] { false, true, false, true, false, false });
    }

    @Test
    public void testFailed() throws Exception {
        WorkflowProcess wp = run("FailureTemplate", new HashMap<String, Object>());
        long id = wp.getId();

        ensureProcessReachesStatus(id, 10000, ProcessStatus.ERROR);

        wp = ProcessUtils.get(id);
        // canBeCancelled, canBeDeleted, canBePaused, canBeRestarted, canBeResumed, canBeRetried
        verifyAllowedActions(wp, new boolean[] { true, true, false, true, false, true });
    }

    @Test
    public void testCancelled() throws Exception {
        WorkflowProcess wp = run("FailureTemplate", new HashMap<String, Object>());
        long id = wp.getId();

        // The process must first reach ERROR because cancel is applied here to a failed process.
        // After the cancel, the expected flags match those of a completed process.
        ensureProcessReachesStatus(id, 10000, ProcessStatus.ERROR);

        wp = ProcessUtils.get(id);
        wp.getRootToken().cancel();

        ensureProcessReachesStatus(id, 10000, ProcessStatus.CANCELLED);

        wp = ProcessUtils.get(id);
        // canBeCancelled, canBeDeleted, canBePaused, canBeRestarted, canBeResumed, canBeRetried
        verifyAllowedActions(wp, new boolean[] { false, true, false, true, false, false });
    }

    @Test
    public void testQueued() throws Exception {
        // With resources "27" offline the process is expected to sit in QUEUED. The finally block
        // brings them back online even when an assertion fails, so later tests are not left
        // without them.
        ResourceUtils.setResourcesOffline("27");
        try {
            WorkflowProcess wp = run("subprocess-children-template", new HashMap<String, Object>());
            long id = wp.getId();

            ensureProcessReachesStatus(id, 15000, ProcessStatus.QUEUED);

            wp = ProcessUtils.get(id);
            // canBeCancelled, canBeDeleted, canBePaused, canBeRestarted, canBeResumed, canBeRetried
            verifyAllowedActions(wp, new boolean[] { true, false, true, false, false, false });
        } finally {
            ResourceUtils.setResourcesOnline("27");
        }
    }

    @Test
    public void testPaused() throws Exception {
        WorkflowProcess wp = run("subprocess-children-template", new HashMap<String, Object>());
        long id = wp.getId();

        ensureProcessReachesStatus(id, 10000, ProcessStatus.BUSY);

        wp = ProcessUtils.get(id);
        // Suspends the reloaded process directly rather than through a service, then waits for
        // PAUSED; this is the only test where canBeResumed is expected to be true.
        wp.suspend();

        ensureProcessReachesStatus(id, 10000, ProcessStatus.PAUSED);

        wp = ProcessUtils.get(id);
        // canBeCancelled, canBeDeleted, canBePaused, canBeRestarted, canBeResumed, canBeRetried
        verifyAllowedActions(wp, new boolean[] { true, false, false, false, true, false });
    }

    @Test(enabled = false)
    public void testBranched() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("errorCode", 1);

        WorkflowProcess wp = run("combo-1-template", params);
        long id = wp.getId();

        ensureProcessReachesStatus(id, 10000, ProcessStatus.BRANCHED);

        // Sleep to allow the branches to run & error out
        Thread.sleep(5000);

        // The five-second sleep lets the branches fail before the flags are read, so canBeRetried
        // is expected to be true alongside cancel and pause.
        wp = ProcessUtils.get(id);
        // canBeCancelled, canBeDeleted, canBePaused, canBeRestarted, canBeResumed, canBeRetried
        verifyAllowedActions(wp, new boolean[] { true, false, true, false, false, true });
    }

    /**
     * Compares flag i with isAllowedList[i]; for example, { true, false, true, false, false, false
     * } means only cancel and pause are allowed. The array needs at least six entries, or the
     * lookups throw ArrayIndexOutOfBoundsException.
     */
    private void verifyAllowedActions(WorkflowProcess wp, boolean[] isAllowedList) {
        assertEquals(wp.getCanBeCancelled(), isAllowedList[0]);
        assertEquals(wp.getCanBeDeleted(), isAllowedList[1]);
        assertEquals(wp.getCanBePaused(), isAllowedList[2]);
        assertEquals(wp.getCanBeRestarted(), isAllowedList[3]);
        assertEquals(wp.getCanBeResumed(), isAllowedList[4]);
        assertEquals(wp.getCanBeRetried(), isAllowedList[5]);
    }

    /**
     * On failure the message names the process id, the wanted status and the timeout, e.g.
     * "Process 12 did not reach status BUSY within 10000 milliseconds".
     */
    private void ensureProcessReachesStatus(long processId, long timeout, ProcessStatus status) throws Exception {
        assertTrue(ProcessUtils.sleepUntilStatus(processId, timeout, status),
                "Process " + processId + " did not reach status " + status + " within " + timeout + " milliseconds");
    }
}
