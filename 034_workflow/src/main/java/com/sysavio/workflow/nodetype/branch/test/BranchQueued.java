/*
 * Checks that, with resources 27 offline, the root token of the branch-queued template is BRANCHED
 * after one second, and that each child token whose name starts with Queued Message is QUEUED. The
 * resources are taken offline before each test method and restored after it.
 */
package com.sysavio.workflow.nodetype.branch.test;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;

import java.util.HashMap;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class BranchQueued extends SequentialTestBase
{
	@Test
	public void testForkQueuedParentBranched() throws Exception {
		WorkflowProcess wp = run("branch-queued-template", new HashMap<String, Object>());
		long id = wp.getId();
		// This is a fixed one-second wait, not polling, so the state is checked once and never
		// retried.
		Thread.sleep(1000);
		wp = ProcessUtils.get(id);
		assertEquals(ProcessUtils.get(id).getRootToken().getStatus(), ProcessStatus.BRANCHED);
		// Children with other names are not checked, and the loop passes if no child matches.
		for (CustomToken t : ProcessUtils.get(id).getRootToken().getChildTokens()) {
			if (t.getName().startsWith("Queued Message")){
				assertEquals(t.getStatus(), ProcessStatus.QUEUED);
			}
		}
	}
	
	@BeforeMethod
	public void takeEchoOffline() throws Exception
	{
		ResourceUtils.setResourcesOffline("27");
	}
	
	@AfterMethod
	public void bringEchoOnline() throws Exception
	{
		ResourceUtils.setResourcesOnline("27");
	}
}
