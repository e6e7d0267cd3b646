/*
 * Checks that a process still completes after the node running it is restarted while the process
 * is branched. The class starts a standalone environment once, deploys the multithread assign
 * recovery template and pauses for deployment, then stops the environment after the tests.
 */
package com.sysavio.workflow.nodetype.assign.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.StandaloneTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.File;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class CrashRecoveryInBranchLoop extends StandaloneTestBase
{
	@BeforeClass
	public void beforeClass() throws Exception
	{
		start();
		TestUtil.deploy(new File("resources/template/assign-multithread-recover-template.par"));
		Thread.sleep(20000); // pause to allow the template to deploy
	}
	
	@AfterClass
	public void afterClass()
	{
		stop();
	}
	
	@Test
	public void testRecoverMultithreadAssignTemplate() throws Exception {
		WorkflowProcess process = run("assign-multithread-recover-template");
		// The restart is meant to hit a branched process, so if BRANCHED is not reached within
		// five seconds the test fails here, before any restart.
		assertTrue(ProcessUtils.sleepUntilStatus(process.getId(), 5000, ProcessStatus.BRANCHED));
		restartNodeRunningThisProcess(ProcessUtils.get(process.getId()));
		assertTrue(ProcessUtils.sleepUntilComplete(process.getId(), 60000));
	}
}
