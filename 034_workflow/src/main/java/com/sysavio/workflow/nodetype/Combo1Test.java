/*
 * Runs the combo-1-template workflow twice with different errorCode inputs: zero must let the
 * process run to completion within 60 seconds, and one must leave it in the BRANCHED state within
 * the same wait.
 */
package com.sysavio.workflow.nodetype;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.HashMap;

import org.testng.annotations.Test;

public class Combo1Test extends NormalTestBase
{
	@Test
	public void testTemplatePass() throws Exception {		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("errorCode", 0);
		WorkflowProcess wp = run("combo-1-template", params);
		assertTrue(ProcessUtils.sleepUntilComplete(ProcessUtils.get(wp.getId()), 60000));
	}
	
	@Test
	public void testTemplateFail() throws Exception
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("errorCode", 1);
		WorkflowProcess wp = run("combo-1-template", params);
		long id = wp.getId();
		// Because a nonzero errorCode is expected to leave the process branched, this check waits
		// for that status rather than for completion.
		assertTrue(ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.BRANCHED));
	}
}
