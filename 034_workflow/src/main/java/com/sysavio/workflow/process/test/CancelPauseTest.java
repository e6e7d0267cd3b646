/*
 * Runs a four-node template, waits until it is busy at its first node, then pauses or cancels its
 * root token through the process manager service. It then checks that the process reaches the
 * requested status with the token at the second node. Both test entry points are disabled, and
 * both share doOperation.
 */
package com.sysavio.workflow.process.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.HashMap;
import java.util.Map;

import org.testng.annotations.Test;

public class CancelPauseTest extends NormalTestBase {
    private static final String First_NODE = "node1";
    private static final String SECOND_NODE = "node2";

    @Test(enabled = false)
    void testPause() throws Exception {
        doOperation(ProcessStatus.PAUSED);
    }

    @Test(enabled = false)
    void testCancel() throws Exception {
        doOperation(ProcessStatus.CANCELLED);
    }

    /**
     * Only PAUSED selects pause; any other status, including CANCELLED, goes to cancel. The result
     * of the first five-second wait is not asserted, so if the process never started, the failure
     * shows up in the node-name check after the one-second sleep.
     */
    void doOperation(ProcessStatus status) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        WorkflowProcess process = run("four-node-template", params);
        long processId = process.getId();
        ProcessUtils.sleepUntilStatus(processId, 5000, ProcessStatus.BUSY);
        // Make sure the process is at node1
        Thread.sleep(1000);
        assertEquals(ProcessUtils.get(processId).getRootToken().getCurrentNode().getName(), First_NODE);

        if (status == ProcessStatus.PAUSED) {
            getService().pause(process.getRootToken());
        }
        else {
            getService().cancel(process.getRootToken());
        }
        assertTrue(ProcessUtils.sleepUntilStatus(processId, 15000, status));
        assertEquals(ProcessUtils.get(processId).getRootToken().getCurrentNode().getName(), SECOND_NODE);
    }

    IProcessManagerService getService() {
        return ServiceRegistry.getDefault().lookup(IProcessManagerService.class);
    }
}
