package com.sysavio.workflow.nodetype.loop.test;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.testng.annotations.Test;

public class LoopVerifyNodeTypes extends NormalTestBase {

	private static final String LIST_VARIABLE_NAME = "manualVariableList";
	private static final String ASSIGN_VARIABLE_NAME = "loopManualVariable";

	@Test
	public void testLoopWithSubprocess() throws Exception {
		WorkflowProcess wp = run("loop-subprocess-template");		
		long id = wp.getId();

		// Busy-wait until process completes (success/error/cancelled) 
		// Upper time limit a few seconds plus number of subprocesses multiplied with loop interval
		
		long timeout = 6;
		
		// With timeout 6 the limit is 5000 + 6 * 2 * 1000 = 17000 ms.
		assertTrue(ProcessUtils.sleepUntilComplete(id, 5000 + timeout * 2 * 1000)); // ASSERT: process should run within x seconds		
	}
	
	@Test
	public void testLoopWithSubprocess2() throws Exception {
		WorkflowProcess wp = run("loop-subprocess-with-loop-template");		
		long id = wp.getId();

		assertTrue(ProcessUtils.sleepUntilComplete(id, 60000)); // ASSERT: process should run within 60 seconds		
	}
	
	@Test
	public void testSuperstateInLoop() throws Exception {
		WorkflowProcess wp = run("loop-superstate-template");		
		long id = wp.getId();

		assertTrue(ProcessUtils.sleepUntilComplete(id, 60000)); // ASSERT: process should run within 60 seconds		
	}
	
	
	@Test
	public void testLoopInSuperstate() throws Exception {
		WorkflowProcess wp = run("loop-in-superstate-template");		
		long id = wp.getId();

		assertTrue(ProcessUtils.sleepUntilComplete(id, 60000)); // ASSERT: process should run within 60 seconds		
	}
	
	
	@Test
	public void testLoopComboTemplate() throws Exception {
		WorkflowProcess wp = run("loop-combo-template");		
		long id = wp.getId();

		// The wait result is not asserted. If it times out, the variable and root-token status
		// asserts below report the mismatch instead.
		ProcessUtils.sleepUntilStatus(id, 60000, ProcessStatus.ERROR); // wait up to 60 seconds for the process to reach error		
		
		// Reloads the process so the variable checks see its state after the wait, not the object
		// returned at start.
		wp = ProcessUtils.get(id);
		
		// check variables
		assertEquals(ProcessUtils.getIntegerVariable(wp, "decision"), 3);
		// Decision value 3 must have sent the flow down the right branch.
		assertEquals(ProcessUtils.getStringVariable(wp, "decision_result"), "right");
		assertEquals(ProcessUtils.getIntegerVariable(wp, "left_branch_counter"), 4);
		assertEquals(ProcessUtils.getIntegerVariable(wp, "right_branch_counter"), 4);
		assertEquals(ProcessUtils.getIntegerVariable(wp, "counter"), 1);
		
		// check status
		assertEquals(wp.getRootToken().getStatus(), ProcessStatus.ERROR);
	}
	
	
	/**
	 * Parameters for the run: a mutable list of four strings under LIST_VARIABLE_NAME.
	 */
	Map<String, Object> getParameters() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(LIST_VARIABLE_NAME, new ArrayList<String>(
				Lists.newArrayList("1", "2", "3", "4")			// 4 element list
				));		
		return params;
	}
	
}
