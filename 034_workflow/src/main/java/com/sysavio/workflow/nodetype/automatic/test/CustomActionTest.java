/*
 * Starts a workflow whose custom action fails and checks that the root token records the failure
 * as an unhandled exception carrying the action's own message.
 */
package com.sysavio.workflow.nodetype.automatic.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.HashMap;

import org.testng.annotations.Test;

public class CustomActionTest extends NormalTestBase {
	
	@Test
	public void testActionHandlerException() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		WorkflowProcess wp = run("Custom Action Failure", params);
		assertTrue(ProcessUtils.sleepUntilStatus(wp.getId(), 60000, ProcessStatus.ERROR));
		// The process returned by run is fetched again so the error details reflect the state
		// after the failure.
		wp = ProcessUtils.get(wp.getId());
		assertEquals(wp.getRootToken().getErrorDetails().getCategory(), ErrorCategory.UNHANDLED_EXCEPTION);
		assertEquals(wp.getRootToken().getErrorDetails().getMessage(), "Custom action failed.");
	}

}
