/*
 * Runs the multithread assign variable template in the shared test environment and requires the
 * process to reach COMPLETED within 60 seconds; no node restart is performed.
 */
package com.sysavio.workflow.nodetype.assign.test;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import org.testng.annotations.Test;

public class CrashRecoveryInLoopBranch extends NormalTestBase
{	
	@Test
	public void testMultithreadAssignSingleVariableTemplate() throws Exception {
		WorkflowProcess process = run("assign-multithread-variable-template");
		assertNotNull(process);
		ProcessUtils.assertStatus(process.getId(), ProcessStatus.COMPLETED, 60000);
	}
}
