package com.sysavio.workflow.nodetype.subprocess.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.SingleStandaloneTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.File;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Stop/kill the node between creating the subprocess,
 * and initiatizing the subprocess to run
 *
 */
public class CrashRecoverySubProcess extends SingleStandaloneTestBase {

	@BeforeClass
	public void beforeClass() throws Exception {
		// Services are started before the deploys so the templates go to a running node.
		start();
		
		// Deploy both templates before tests start and wait 20s for them to propagate
		TestUtil.deploy(new File("resources/template/subprocess-children-template.par"));
		TestUtil.deploy(new File("resources/template/subprocess-parent-template.par"));
		
		Thread.sleep(20000);
	}

	@AfterClass
	public void afterClass() {
		// Stops the services started in beforeClass, whatever the test outcome.
		stop();
	}
	
	@Test
	public void testRecover() throws Exception {
		// The parent runs only after the 20 s propagation wait. It must go BUSY, survive restart()
		// and then complete unaided. The 300 s limit covers the service restart as well as both
		// processes finishing.
		WorkflowProcess process = run("subprocess-parent-template");

		// Wait some time for parent process to start and create the child process
		assertTrue(ProcessUtils.sleepUntilStatus(process.getId(), 60000, ProcessStatus.BUSY));
		
		// Restart services after parent process has created the subprocess, but before the subprocess gets exec'd
		restart();

		// Verify that parent process completes on it's own and that the subprocess has run from start to finish 	
		assertTrue(ProcessUtils.sleepUntilComplete(process, 300000));
	}
}
