package com.sysavio.workflow.nodetype.subprocess.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

public class SubProcessTest extends NormalTestBase {

	@Test
	public void testSubprocessChangeStatus() throws Exception {
		WorkflowProcess wp = run("subprocess-parent-template", new HashMap<String, Object>());
		
		long id = wp.getId();
		assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));// ASSERT: parent becomes busy 
		
		TimeUnit.SECONDS.sleep(5); // wait to spawn a new process
		
		assertEquals(ProcessUtils.get(id).getSubProcessInstances().size(), 1);	// ASSERT: new process instance has been started
		
		WorkflowProcess child = ProcessUtils.get(id).getSubProcessInstances().iterator().next();
		// A spawned child offers no pause, resume, cancel or restart of its own. The other tests
		// drive it only through the parent.
		assertEquals(child.getCanBePaused(), false); // ASSERT: cannot be paused
		assertEquals(child.getCanBeResumed(), false); // ASSERT: cannot be resumed
		assertEquals(child.getCanBeCancelled(), false); // ASSERT: cannot be cancelled
		assertEquals(child.getCanBeRestarted(), false); // ASSERT: cannot be restarted
	}
	
	@Test
	public void testParentBusyDuringChildExecution() throws Exception {
		WorkflowProcess wp = run("subprocess-parent-template");
		
		long id = wp.getId();
		
		assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));// ASSERT: parent becomes busy 
		
		TimeUnit.SECONDS.sleep(5); // wait to spawn a new process
		
		assertEquals(ProcessUtils.get(id).getSubProcessInstances().size(), 1);	// ASSERT: new process instance has been started
		// The size check above means next() always has an element here.
		long childId = ProcessUtils.get(id).getSubProcessInstances().iterator().next().getId();
		
		assertTrue(ProcessUtils.sleepUntilStatus(childId, 10000, ProcessStatus.BUSY));// ASSERT: child becomes busy
	}
	
	@Test
	public void testErrorSubprocessStatus() throws Exception {
		WorkflowProcess wp = run("subprocess-error-parent-template");
		
		long id = wp.getId();
		
		assertTrue(ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.ERROR)); // ASSERT: parent goes to error state
		
		// The failed child is read from the root token. It must exist and must itself be in ERROR.
		WorkflowProcess child = ProcessUtils.get(id).getRootToken().getSubProcessInstance();
		assertNotNull(child); // assert: not null
		// Only 5 s is allowed, since the parent has already reached ERROR and the child's failure
		// is expected to be in place.
		assertTrue(ProcessUtils.sleepUntilStatus(child.getId(), 5000, ProcessStatus.ERROR)); // ASSERT: child goes to error state
	}
	
	@Test
	public void testPauseSubprocess() throws Exception {
		WorkflowProcess wp = run("subprocess-parent-template");
		
		long id = wp.getId();
		
		assertTrue(ProcessUtils.sleepUntilStatus(id, 5000, ProcessStatus.BUSY));// ASSERT: parent becomes busy 
		
		TimeUnit.SECONDS.sleep(5); // wait to spawn a new process
		
		assertEquals(ProcessUtils.get(id).getSubProcessInstances().size(), 1);	// ASSERT: new process instance has been started
		long childId = ProcessUtils.get(id).getSubProcessInstances().iterator().next().getId();
		
		// The pause goes to the parent only. The child must follow it into PAUSED within 10 s.
		ProcessUtils.pause(ProcessUtils.get(id));
		
		assertTrue(ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.PAUSED));// ASSERT: parent is paused 
		assertTrue(ProcessUtils.sleepUntilStatus(childId, 10000, ProcessStatus.PAUSED));// ASSERT: child is paused 
		
		// Resuming the parent must also resume the child.
		ProcessUtils.resume(ProcessUtils.get(id));
		
		assertTrue(ProcessUtils.sleepUntilComplete(childId, 60000));// ASSERT: child is complete 
		// Only 1 s is allowed: the parent is expected to finish right after its child completes.
		assertTrue(ProcessUtils.sleepUntilComplete(id, 1000));// ASSERT: parent is complete 
	}
	
}
