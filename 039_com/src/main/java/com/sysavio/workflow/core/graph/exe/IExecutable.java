package com.sysavio.workflow.core.graph.exe;

import org.jbpm.graph.def.ActionHandler;

/**
 * This interface represents execution in the jBPM context. Executable instances
 * therefore implement the jBPM ActionHandler and also have the 
 * <code>abort</code> method to allow for execution to be aborted.
 *
 */
public interface IExecutable extends ActionHandler 
{
	/**
	 * Requests that a running execution stop; what stopping means is left to each implementation.
	 */
	public void abort();
}
