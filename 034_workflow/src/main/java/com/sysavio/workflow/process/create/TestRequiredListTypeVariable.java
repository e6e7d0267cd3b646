/*
 * Checks how process creation handles a required list parameter on one template. Leaving the
 * parameter out must throw, and so must a list with an empty string anywhere in it. A list of
 * punctuation characters must be stored unchanged in the process context.
 */
package com.sysavio.workflow.process.create;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.test.NormalTestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.testng.annotations.Test;

public class TestRequiredListTypeVariable extends NormalTestBase {
	private static final String PARAM_LIST 			= "paramList";
	
	private static final String TEMPLATE 							= "list-parameter-required-template";
	

	/*
	 * A required list type variable must be supplied
	 */
	@SuppressWarnings("unchecked")
	@Test(expectedExceptions=DriverRuntimeException.class)
	public void testCreateProcessWithoutRequiredListParameter() throws Exception{
		// No parameter map is passed, so paramList is absent and creation must fail with
		// DriverRuntimeException.
		run(TEMPLATE);
	}
	
	/*
	 * Empty elements are not allowed for the listType variable
	 */
	@SuppressWarnings("unchecked")
	@Test(expectedExceptions=IllegalArgumentException.class)
	public void testCreateProcessWithEmptyElementInRequiredListTypeVaraible() throws Exception{
		Map<String, Object>params = new HashMap<String, Object>();
		ArrayList<String> l = new ArrayList<String>();
		l.add("");
		params.put(PARAM_LIST, l);
		run(TEMPLATE, params);
	}
	
	@SuppressWarnings("unchecked")
	@Test(expectedExceptions=IllegalArgumentException.class)
	public void testCreateProcessWithOneEmptyElementInRequiredListTypeVariable() throws Exception{
		Map<String, Object>params = new HashMap<String, Object>();
		ArrayList<String> l = new ArrayList<String>();
		l.add("1");
		// The empty string sits between two valid elements, so the check has to cover every
		// element, not just the first. The exception expected here is IllegalArgumentException,
		// unlike the DriverRuntimeException for a missing parameter.
		l.add("");
		l.add("2");
		params.put(PARAM_LIST, l);
		run(TEMPLATE, params);
	}
	

	/*
	 * By default special chars should be allow in the list type variable
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void testCreateProcessWithSpecialCharsInListTypeVariable() throws Exception{
		Map<String, Object>params = new HashMap<String, Object>();
		ArrayList<String> l = new ArrayList<String>();
		l.add("$#$%^$&%(^*");
		params.put(PARAM_LIST, l);
		final WorkflowProcess wp = run(TEMPLATE, params);
		// assertEquals compares the lists element by element, so the stored variable must hold the
		// same single string in the same position.
		assertEquals(l, wp.getContextInstance().getVariable(PARAM_LIST));
	}
}
