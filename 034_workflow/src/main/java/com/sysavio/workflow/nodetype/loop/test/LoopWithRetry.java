/*
 * Runs the loop-superstate-retry-template and asserts it completes within 120000 ms, twice the
 * 60000 ms bound the other loop tests use.
 */
package com.sysavio.workflow.nodetype.loop.test;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

public class LoopWithRetry extends SequentialTestBase {

	public void testSuperstateRetry() throws Exception {
		WorkflowProcess wp = run("loop-superstate-retry-template");
		long id = wp.getId();
		
		assertTrue(ProcessUtils.sleepUntilComplete(id, 120000));
	}
	
}
