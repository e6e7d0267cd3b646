/*
 * Checks that while resource "27" is offline a parent process stays BUSY and its spawned child
 * sits QUEUED. The resource goes offline before each test method and back online after it, so
 * every test starts with it offline and leaves it online.
 */
package com.sysavio.workflow.nodetype.subprocess.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;

import java.util.HashMap;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class SubprocessQueued extends SequentialTestBase {

	@BeforeMethod
	public void takeEchoOffline() throws Exception {
		ResourceUtils.setResourcesOffline("27");
	}
	
	@AfterMethod
	public void bringEchoOnline() throws Exception {
		ResourceUtils.setResourcesOnline("27");
	}

	@Test
	public void testSubprocessChangeStatus() throws Exception {
		WorkflowProcess wp = run("subprocess-parent-template", new HashMap<String, Object>());
		
		long id = wp.getId();
		
		ProcessUtils.sleepUntilStatus(id, 10000, ProcessStatus.BUSY);// wait for parent to become busy 
		
		// The 11 s pause gives the parent time to spawn its child; iterator().next() below throws
		// NoSuchElementException if no child exists yet.
		Thread.sleep(11000); // wait to spawn a new process
		
		wp = ProcessUtils.get(id);
		WorkflowProcess child = wp.getSubProcessInstances().iterator().next();		
		
		assertEquals(ProcessUtils.get(id).getRootToken().getStatus(), ProcessStatus.BUSY);
		// The child's status comes from a fresh get on its own id, not from the instance held in
		// the parent's set.
		assertEquals(ProcessUtils.get(child.getId()).getRootToken().getStatus(), ProcessStatus.QUEUED);
		
		
	}
	
}
