/*
 * Checks that a resource-calling loop process drops to QUEUED while resource "27" is offline, and
 * completes once that resource is back online.
 */
package com.sysavio.workflow.nodetype.loop.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.resourcemanager.ResourceManagementException;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;

import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

public class ResourceOfflineDuringLoop extends SequentialTestBase {

	@AfterClass
	public void cleanup() throws ResourceManagementException {
		// Puts "27" back online after the class, even if an assertion fails before the test does
		// so itself.
		ResourceUtils.setResourcesOnline("27");
	}
	
	@Test
	public void testTakeResourceOfflineInLoop() throws Exception {
		WorkflowProcess wp = run("loop-call-resource-template");
		long id = wp.getId();
		
		// Taken offline right after start, so the process must reach QUEUED within 10 s.
		ResourceUtils.setResourcesOffline("27");
		
		assertTrue(ProcessUtils.sleepUntilStatus(id, 10000, ProcessStatus.QUEUED));
		
		ResourceUtils.setResourcesOnline("27");

		assertTrue(ProcessUtils.sleepUntilComplete(id, 60000));
		
	}
	
}
