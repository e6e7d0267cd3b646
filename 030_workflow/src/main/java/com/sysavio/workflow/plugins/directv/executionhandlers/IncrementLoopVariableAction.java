/*
 * Adds one to retryCount when autoRetryFlag is true, otherwise resets it to 1, then stores false
 * in autoRetryFlag for the next pass.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class IncrementLoopVariableAction implements ActionHandler
{
    private static final long serialVersionUID = 1L;

    @Override
    public void execute(ExecutionContext context) throws Exception
    {
        String retryFlagStr = getVariable(context, "autoRetryFlag");
        // Unboxing cast: a missing retryCount throws NullPointerException.
        int retryCount = (Integer) context.getVariable("retryCount");
        
        // parseBoolean ignores case and returns false for null, so the flag can be stored as a
        // Boolean or a String.
        boolean retryFlag = Boolean.parseBoolean(retryFlagStr);
        if(retryFlag)
        {
            retryCount ++;
        }
        else
        {
            retryCount = 1;
        }
        
        context.setVariable("retryCount", retryCount);
        // Stored as Boolean false, which getVariable turns back into "false" through toString on
        // the next call.
        context.setVariable("autoRetryFlag", false);
    }

    private String getVariable(ExecutionContext context, String name)
    {
        Object value = context.getVariable(name);
        return value != null ? value.toString() : null;
    }
}
