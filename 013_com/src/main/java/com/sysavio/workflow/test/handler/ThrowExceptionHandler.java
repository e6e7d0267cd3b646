/*
 * jBPM action handler that always throws a checked Exception from execute.
 */
package com.sysavio.workflow.test.handler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class ThrowExceptionHandler implements ActionHandler {

    private static final long serialVersionUID = 8280165836495174278L;

    public void execute(ExecutionContext executionContext) throws Exception {
	// This is a checked exception, covered by the throws clause on execute.
	throw new Exception("This is a exception");
    }
}
