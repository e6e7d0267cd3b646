/*
 * Checks that a branched process can be paused and then cancelled. Resources 27 are taken offline
 * before the class runs and brought back online after it. The test starts the template with a zero
 * timeout, then drives the process through BRANCHED, PAUSED and CANCELLED, waiting up to 30
 * seconds for each state.
 */
package com.sysavio.workflow.nodetype.branch.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.SequentialTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class BranchPauseCancel extends SequentialTestBase
{
	@BeforeClass
	public void beforeClass() throws Exception
	{
		ResourceUtils.setResourcesOffline("27");
	}
	
	@AfterClass
	public void afterClass() throws Exception
	{
		ResourceUtils.setResourcesOnline("27");
	}
	
	@Test
	public void testPauseAndCancelBranch() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("timeout", 0);
		WorkflowProcess wp = run("branch-pause-cancel-template", params);
		long id = wp.getId();
		assertTrue(ProcessUtils.sleepUntilStatus(id, 30000, ProcessStatus.BRANCHED));
		// Each control call gets a freshly fetched process, so it acts on the current state.
		ProcessUtils.pause(ProcessUtils.get(id));
		assertTrue(ProcessUtils.sleepUntilStatus(id, 30000, ProcessStatus.PAUSED));
		ProcessUtils.cancel(ProcessUtils.get(id));
		assertTrue(ProcessUtils.sleepUntilStatus(id, 30000, ProcessStatus.CANCELLED));
	}
}
