/*
 * Wraps a BeanShell interpreter bound to one jBPM execution context. The constructor creates the
 * interpreter and binds the names "util" (a DurationUtility) and "executionContext", so any
 * expression passed to evaluate can refer to them. WFSCreateTimerAction builds one per timer and
 * passes it to DurationUtility when computing the timer's duration.
 */
package com.sysavio.workflow.core;

import bsh.EvalError;
import bsh.Interpreter;

import com.sysavio.workflow.util.DurationUtility;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Wrapper around bsh Interpreter.
 * 
 */
public class WFSInterpreter {

	private ExecutionContext executionContext = null;
	private Interpreter interpreter;
	private static final Logger logger = Logger.getLogger(WFSInterpreter.class);

	public WFSInterpreter(final ExecutionContext execContext) {
		this.executionContext = execContext;
		interpreter = new Interpreter();
		addInputVars(interpreter);
	}

	public Object evaluate(String expression) {
		logger.debug("Evaluating Expression:" + expression);
		Object value = null;
		try {
			value = interpreter.eval(expression);
		} catch (final EvalError e) {
			// An evaluation error surfaces as an unchecked RuntimeException that carries the
			// expression text and the original cause.
			throw new RuntimeException("Could not evaluate expression " + expression, e);
		}
		return value;
	}

	private void addInputVars(Interpreter interpreter) {
		try {
			interpreter.set("util", new DurationUtility());
			interpreter.set("executionContext", this.executionContext);
		} catch (final EvalError e) {
			throw new RuntimeException("Error adding variables to interpreter.");
		}
	}
}
