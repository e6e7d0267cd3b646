/*
 * Runs templates built to fail in different ways and checks the error category and, where set, the
 * message that the root token records. The cases are unhandled exceptions, a loop over its
 * iteration limit, a timeout and a nacked message. Each test goes through createProcess, which
 * waits for the process to reach ERROR and returns a freshly loaded copy.
 */
package com.sysavio.workflow.process.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.HashMap;

import org.testng.annotations.Test;

public class VerifyDifferentErrorTypesForProcess extends NormalTestBase {

    @Test
    public void testCustomActionHandlerExceptionErrorDetails() throws Exception {
        WorkflowProcess wp = createProcess("FailureTemplate");
        assertEquals(wp.getRootToken().getErrorDetails().getCategory(), ErrorCategory.UNHANDLED_EXCEPTION);
        assertEquals(wp.getRootToken().getErrorDetails().getMessage(), "Forcing execution to fail: by design");
    }

    @Test
    public void testAssignNodeNullValueErrorDetails() throws Exception {
        WorkflowProcess wp = createProcess("exception-assignnode-null-value-template");
        assertEquals(wp.getRootToken().getErrorDetails().getCategory(), ErrorCategory.UNHANDLED_EXCEPTION);
        // The expected message is matched exactly, so any change in the script text or in the
        // interpreter's wording breaks this test.
        assertEquals(
                wp.getRootToken().getErrorDetails().getMessage(),
                "Sourced file: inline evaluation of: ``var2.get(1);'' : Attempt to resolve method: get() on undefined variable or class name: var2");
    }

    @Test
    public void testStackOverflowErrorDetails() throws Exception {
        WorkflowProcess wp = createProcess("stack-overflow-template");
        assertEquals(wp.getRootToken().getErrorDetails().getCategory(), ErrorCategory.INFINITE_LOOP);
        assertEquals(wp.getRootToken().getErrorDetails().getMessage(), "Loop exceeded iteration limit");
    }

    @Test
    public void testTimeOutErrorDetails() throws Exception {
        WorkflowProcess wp = createProcess("exception-timeout-template");
        assertEquals(wp.getRootToken().getErrorDetails().getCategory(), ErrorCategory.TIMEOUT);
        assertEquals(wp.getRootToken().getErrorDetails().getMessage(), "Timed out at Sleep");
    }

    @Test
    public void testMessageNack() throws Exception {
        WorkflowProcess wp = createProcess("message-nack-template");
        // Only the category is checked for the nack case; the message is not compared.
        assertEquals(wp.getRootToken().getErrorDetails().getCategory(), ErrorCategory.NACK);
    }

    private WorkflowProcess createProcess(String templateName) throws Exception {
        WorkflowProcess wp = run(templateName, new HashMap<String, Object>());
        long id = wp.getId();

        // wait up to one minute for the error status
        ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.ERROR);

        // get process to check for status
        wp = ProcessUtils.get(id);
        // The result of the one-minute wait is ignored, so a process that never fails shows up
        // here as a status mismatch on the root token rather than as a timeout message.
        assertEquals(wp.getRootToken().getStatus(), ProcessStatus.ERROR);
        return wp;
    }
}
