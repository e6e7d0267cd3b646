/*
 * Evaluates BeanShell expressions in an interpreter that has a DurationUtility bound as util and
 * the jBPM execution context bound as executionContext. Each instance owns its own interpreter, so
 * the bindings are set once in the constructor and reused by every evaluate call.
 */
package com.sysavio.workflow.core;

import bsh.EvalError;
import bsh.Interpreter;

import com.sysavio.workflow.util.DurationUtility;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

public class WFSInterpreter
{
    private ExecutionContext executionContext = null;
    private Interpreter interpreter;
    private static final Logger logger = Logger.getLogger(WFSInterpreter.class);
    
    public WFSInterpreter(ExecutionContext execContext)
    {
        executionContext = execContext;
        interpreter = new Interpreter();
        addInputVars(interpreter);
    }
    
    public Object evaluate(String expression)
    {
        logger.debug("Evaluating Expression:" + expression);
        Object value = null;
        try
        {
            // Returns whatever eval yields, possibly null; any EvalError becomes an unchecked
            // RuntimeException carrying the expression text.
            value = interpreter.eval(expression);
            
        }
        catch (EvalError e)
        {
            throw new RuntimeException("Could not evaluate expression " + expression);
        }
        return value;
    }
    
    private void addInputVars(Interpreter interpreter)
    {
        try
        {
            interpreter.set("util",new DurationUtility());
            interpreter.set("executionContext",executionContext);
        }
        catch (EvalError e)
        {
            throw new RuntimeException("Error adding variables to interpreter.");
        } 
    }
}
