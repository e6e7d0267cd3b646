/*
 * Checks that an assign recovery process completes after the node executing it is restarted
 * mid-run. A standalone environment is started and the template deployed once for the class, with
 * a fixed 20-second pause for deployment, and it is stopped after the tests.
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

public class CrashRecoveryInLoop extends StandaloneTestBase
{
	@BeforeClass
	public void beforeClass() throws Exception
	{
		start();
		TestUtil.deploy(new File("resources/template/assign-recover-template.par"));
		Thread.sleep(20000); // pause to allow the template to deploy
	}
	
	@AfterClass
	public void afterClass()
	{
		stop();
	}
	
	@Test
	public void testRecoverAssignTemplate() throws Exception {
		WorkflowProcess process = run("assign-recover-template");
		// BUSY marks the process as mid-run, the point where the restart should interrupt it; the
		// 60-second completion wait below then has to cover the recovery.
		assertTrue(ProcessUtils.sleepUntilStatus(process.getId(), 5000, ProcessStatus.BUSY));
		restartNodeRunningThisProcess(ProcessUtils.get(process.getId()));
		assertTrue(ProcessUtils.sleepUntilComplete(process.getId(), 60000));
	}
}
