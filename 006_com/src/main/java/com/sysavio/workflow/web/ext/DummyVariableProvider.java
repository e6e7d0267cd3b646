/*
 * Supplies a fixed UI variable: each call to getVariable builds a new variable named "Test"
 * holding one constant value, without reading any process state.
 */
package com.sysavio.workflow.web.ext;

import com.sysavio.workflow.web.api.ICustomVariableProvider;
import com.sysavio.workflow.web.api.UiVariable;

public class DummyVariableProvider implements ICustomVariableProvider {

	public DummyVariableProvider() {
	}
	/**
	 * @see com.sysavio.workflow.web.api.ICustomVariableProvider#getVariable()
	 */
	public UiVariable getVariable() {
		UiVariable variable = new UiVariable("Test");
		variable.addValue("Ride The Lightning");
		return variable;
	}

}
