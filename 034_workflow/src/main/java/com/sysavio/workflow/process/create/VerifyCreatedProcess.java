/*
 * Exercises process creation on parameterized templates by building maps of string, int, boolean,
 * date and list values and passing them to the inherited run method. Invalid values must make
 * creation throw, and valid ones must yield a process. addParameters feeds both the run call and
 * verifyProcessDetailsMatch, which reads each variable back from the process context and compares
 * it with the same constants, so the two must change together. fillRequiredParam instead derives
 * its values from the template's own start-task variables.
 */
package com.sysavio.workflow.process.create;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.TestUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.testng.annotations.Test;

public class VerifyCreatedProcess extends NormalTestBase {
	private static final String VALID_STRING		= "test";

	private static final String PARAM_LIST 			= "paramList";
	private static final String PARAM_DATE 			= "paramDate";
	private static final String PARAM_BOOLEAN 		= "paramBoolean";
	private static final String PARAM_INT 			= "paramInt";
	private static final String PARAM_STRING 		= "paramString";
	
	private static final String TEMPLATE 							= "blank-parameterized-template";
	private static final String TEMPLATE_EXTERNALPAGE_PARAMETER = "external-page-parameter-verification";
	
	private static final String EXTERNAL_PAGE		= "_external_page";

	//This template shld be able to start without any problems
	@Test
	public void testCreate() throws DriverException {
		final WorkflowProcess wp = this.run("blank-template");
		assertNotNull(wp);
	}
	
	@SuppressWarnings("unchecked")
	@Test(expectedExceptions=DriverRuntimeException.class)
	public void testCreateWithInvalidIntVariable() throws DriverException {
		Map<String, Object>params = new HashMap<String, Object>();
		params.put(PARAM_STRING, VALID_STRING);
		// PARAM_STRING is set so that the only bad input is the text for the int parameter, which
		// cannot be converted to a number.
		params.put(PARAM_INT, "string");
		run(TEMPLATE, params);
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void testCreateWithInvalidDateVariable() throws DriverException {
		Map<String, Object>params = new HashMap<String, Object>();
		params.put(PARAM_STRING, VALID_STRING);
		params.put(PARAM_DATE, "string");
		try {
			run(TEMPLATE, params);
			fail("Should thrown exception.");
		} catch (DriverRuntimeException e) {
			// The conversion error is expected two levels down the cause chain, not on the thrown
			// exception itself, so the assertion depends on that exact wrapping.
			assertTrue(e.getCause().getCause() instanceof TypeConversionException);
		}
		
		// A real date in day/month/year form must still be rejected, while the valid tests here
		// send dates as yyyy-MM-dd.
		params.put(PARAM_DATE, "01/01/2013");
		try {
			run(TEMPLATE, params);
			fail("Should thrown exception.");
		} catch (DriverRuntimeException e) {
			assertTrue(e.getCause().getCause() instanceof TypeConversionException);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	@Test(expectedExceptions=DriverRuntimeException.class)
	public void testCreateWithInvalidListVariable() throws DriverException {
		Map<String, Object>params = new HashMap<String, Object>();
		params.put(PARAM_STRING, VALID_STRING);
		// A map is passed where the list parameter expects a list, and creation must fail.
		params.put(PARAM_LIST, new HashMap());
		run(TEMPLATE, params);
	}
	
	//If required parameter is not fill then exception should be thrown.
	@Test(expectedExceptions=DriverRuntimeException.class)
	public void testCreateWithoutRequiredParameter() throws DriverException {
		run(TEMPLATE);
	}
	
	@Test
	public void testCreateWithRequiredParameter() throws DriverException {
		WorkflowTemplate template = TestUtil.getTemplateService().getTemplateByName(TEMPLATE);
		// The map holds only the variables the template marks as required, so a successful run
		// shows those variables alone are enough to start it.
		Map<String, Object>params = this.fillRequiredParam(template);
		final WorkflowProcess wp = run(TEMPLATE, params);
		assertNotNull(wp);
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void testCreateWithAllValidVariable() throws DriverException {
		Map<String, Object>params = new HashMap<String, Object>();
		params.put(PARAM_STRING, VALID_STRING);
		params.put(PARAM_INT, 1);
		params.put(PARAM_BOOLEAN, true);
		params.put(PARAM_DATE, "2013-01-01");
		ArrayList<String> l = new ArrayList<String>();
		l.add("1");
		params.put(PARAM_LIST, l);
		final WorkflowProcess wp = run(TEMPLATE, params);
		assertNotNull(wp);
	}
	
	

	@Test
	public void verifyVariableDataTypeValuesMatch() throws Exception {
		// addParameters and verifyProcessDetailsMatch use the same constants, so every value sent
		// in is checked on the way out.
		final WorkflowProcess wp = run(TEMPLATE, addParameters());
		verifyProcessDetailsMatch(wp, TEMPLATE);
	}

	/*
	 *  This test asserts that when the parametised template is run on Execution MS, 
	 *  with parameter values defined, the values are successfully overriden
	 */ 
	@Test
	public void verifyVariableDataTypeValuesCanBeOverriden() throws Exception {
		final WorkflowProcess wp = run("variable-default-value-assigned-template", addParameters());
		verifyProcessDetailsMatch(wp, "variable-default-value-assigned-template");
	}
	
	private Map<String, Object> addParameters(){
		Map<String, Object>params = new HashMap<String, Object>();
		params.put(PARAM_STRING, VALID_STRING);
		params.put(PARAM_INT, 1);
		params.put(PARAM_BOOLEAN, true);
		params.put(PARAM_DATE, "2013-01-01");

		params.put(PARAM_LIST, getListParameters());
		return params;
	}
	
	/**
	 * A new list is built on each call, so the list passed in and the list compared against are
	 * separate objects that are equal element by element.
	 */
	private ArrayList<String> getListParameters()
	{
		ArrayList<String> l = new ArrayList<String>();
		l.add("1");
		l.add("2");
		l.add("3");
		return l;
	}
	private Date getDate() throws ParseException {
		// Parses the same text sent as PARAM_DATE, which gives midnight of that day in the default
		// time zone. The stored date must equal this value exactly for the assertion to pass.
		return new SimpleDateFormat("yyyy-MM-dd").parse("2013-01-01");
	}
	
	@SuppressWarnings("unchecked")
	private void verifyProcessDetailsMatch(WorkflowProcess wp, String template) throws ParseException {
		// No priority is passed in, so P10 must come from the template or from creation itself.
		assertEquals(wp.getPriority(), ProcessPriority.P10);
		assertEquals(wp.getProcessDefinition().getName(), template);
		assertEquals(wp.getContextInstance().getVariable(PARAM_STRING), VALID_STRING);
		// The expected value is an autoboxed Integer 1, so the stored variable must be an Integer;
		// a Long or a String would not be equal.
		assertEquals(wp.getContextInstance().getVariable(PARAM_INT), 1);
		assertEquals(wp.getContextInstance().getVariable(PARAM_BOOLEAN), true);
		assertEquals(wp.getContextInstance().getVariable(PARAM_DATE), this.getDate());
		assertEquals(wp.getContextInstance().getVariable(PARAM_LIST), this.getListParameters());
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> fillRequiredParam(final WorkflowTemplate template) {
		Map<String, Object>params = new HashMap<String, Object>();
		Object value;
		// Only variables flagged as required get a value, and optional ones are left out of the
		// map entirely.
		for (final TaskVariable v : template.getStartTaskVariables()){

			if (v.isRequired()){
				value = v.initialValue();
				// The value is chosen by data type. For example, an INT variable gets
				// Integer.MAX_VALUE and a LIST gets the one-element list ["1"]. Any type without
				// its own case falls to default and gets a random UUID string.
				switch (v.getDatatype()){
					case BOOLEAN: value = Boolean.TRUE; break;
					// The date is passed as a Date object, unlike the text dates used in the other
					// tests.
					case DATE: value = new Date(); break;
					case INT: value = Integer.MAX_VALUE; break;
					case LIST:	
							List<String> l = new ArrayList<String>();
							l.add("1");
							value = l; break;
					default: value = UUID.randomUUID().toString(); break;
				}
				params.put(v.getVariableName(), value);
			}
		}
		return params;
	}
}
