/*
 * Exercises loop-node behaviour by starting named templates through the base class's run and
 * polling each process by id with ProcessUtils, using timeouts in milliseconds. The cases are a
 * loop that should end in ERROR, pause with and without a real pause, pause then resume, cancel,
 * and restart of a finished process. Before each control call the process is re-read with
 * ProcessUtils.get(id) rather than reusing the instance returned by run.
 */
package com.sysavio.workflow.nodetype.loop.test;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.concurrent.Future;

import org.testng.annotations.Test;

public class LoopTest extends NormalTestBase {

	@Test
	public void testLoopConditionBecomeInvalid() throws Exception {
		WorkflowProcess wp = run("loop-invalid-condition-template");
		long id = wp.getId();
		
		// Polls up to 60 s; the test passes only if this template drives the process into ERROR.
		assertTrue(ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.ERROR));
	}
	
	
	@Test
	public void testPauseLoopFailure() throws Exception {
		WorkflowProcess wp = run("loop-without-message-template");
		long id = wp.getId();
		
		// Waiting for BUSY (up to 5 s) makes sure the pause lands while the loop is running.
		assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));
		
		ProcessUtils.pause(ProcessUtils.get(id));
		// With this template the pause is not expected to take hold, so only completion within 60
		// s is required, not PAUSED.
		assertTrue(ProcessUtils.sleepUntilComplete(id, 60000));
	}
	
	
	@Test
	public void testPauseLoopSucceed() throws Exception {
		WorkflowProcess wp = run("loop-call-resource-template");
		long id = wp.getId();
		
		assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));
		
		ProcessUtils.pause(ProcessUtils.get(id));
		// PAUSED must be reached before resume is sent, or the resume would hit a running process.
		assertTrue(ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.PAUSED));
		
		ProcessUtils.resume(ProcessUtils.get(id));
		assertTrue(ProcessUtils.sleepUntilComplete(id, 60000));
	}
	
	
	@Test
	public void testCancelLoop() throws Exception {
		WorkflowProcess wp = run("loop-call-resource-template");
		long id = wp.getId();
		
		assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));
		// The extra 4 s lets the loop get through some iterations before the cancel arrives.
		Thread.sleep(4000);
		
		ProcessUtils.cancel(ProcessUtils.get(id));
		assertTrue(ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.CANCELLED), "process cancelled within 60 seconds");
	}


	@Test
	public void tesRestartLoop() throws Exception {
		WorkflowProcess wp = run("loop-diff-type-template");
		long id = wp.getId();
		
		assertTrue(ProcessUtils.sleepUntilComplete(id, 60000));
		
		// f.get() blocks until the restart yields a token; its process instance has its own id,
		// and that copy is polled rather than the original.
		Future<CustomToken> f = ProcessUtils.getProcessManager().restart(ProcessUtils.get(id), null);
		
		WorkflowProcess copy = f.get().getProcessInstance();
		
		assertTrue(ProcessUtils.sleepUntilComplete(copy.getId(), 60000));
	}
	
}
