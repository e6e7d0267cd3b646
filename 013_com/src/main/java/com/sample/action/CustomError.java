/*
 * jBPM action handler whose execution always fails.
 */
package com.sample.action;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class CustomError implements ActionHandler {

	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
	 */
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
	    	// This exception is unchecked, so it leaves execute without relying on the declared
	    	// throws clause.
	    	throw new RuntimeException("Custom action failed.");			
	}

}
