/*
 * Starts three list-variable templates through the inherited run method and polls each new process
 * by its id. Two of the processes must reach completion and one must end in the ERROR status, each
 * within a 60-second limit.
 */
package com.sysavio.workflow.process.create;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import org.testng.annotations.Test;

public class ListVariableIndex extends  NormalTestBase{

	@Test
	public void testListVariable() throws Exception {
		final WorkflowProcess wp = this.run("list-message-template");
		// sleepUntilComplete returns a boolean rather than throwing, so the assertion is what
		// turns a timeout after 60 * 1000 ms into a test failure.
		assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), 60 * 1000));
	}
	
	@Test
	public void testListIndexInSuperstateNode() throws Exception {
		final WorkflowProcess wp = this.run("list-index-superstate-template");
		assertTrue(ProcessUtils.sleepUntilComplete(wp.getId(), 60 * 1000));
	}
	
	@Test
	public void testListIndexOutOfBound() throws Exception {
		final WorkflowProcess wp = this.run("list-index-template");
		// An out-of-bounds list index must leave the process in the ERROR status
		assertTrue(ProcessUtils.sleepUntilStatus(wp.getId(), 60 * 1000, ProcessStatus.ERROR));
	}
}
