/*
 * Evaluates BeanShell expressions against one execution context. The constructor builds an
 * Interpreter and binds util, a DurationUtility, and executionContext, so every expression passed
 * to evaluate can use both names.
 */
package com.sysavio.workflow.core;

import bsh.EvalError;
import bsh.Interpreter;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

public class WFSInterpreter {

	private ExecutionContext executionContext = null;
	private Interpreter interpreter;
	private static final Logger LOGGER = Logger.getLogger(WFSInterpreter.class);
	
	public WFSInterpreter(ExecutionContext execContext) {
	    executionContext = execContext;
	    interpreter = new Interpreter();
	    addInputVars(interpreter);
	}
	
	/**
	 * Each instance keeps one interpreter, so names an expression defines remain visible to later
	 * calls; an EvalError becomes a RuntimeException naming the expression.
	 */
	public Object evaluate(String expression) {
	    LOGGER.debug("Evaluating Expression:" + expression);
	    Object value = null;
	    try {
	        value = interpreter.eval(expression);
	    } catch (EvalError e) {
	        throw new RuntimeException("Could not evaluate expression " + expression, e);
        }
	    return value;
	}
	
	private void addInputVars(Interpreter interp) {
	    try {
            // Variables available to evaluated expressions
            interp.set("util", new DurationUtility());
            interp.set("executionContext", executionContext);
        } catch (EvalError e) {
            throw new RuntimeException("Error adding variables to interpreter.");
        } 
	}
}
