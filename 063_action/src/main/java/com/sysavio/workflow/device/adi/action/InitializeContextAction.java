/*
 * A jBPM action that copies a transient allocated-resource value into a process variable, both
 * keyed by the current token.
 */
package com.sysavio.workflow.device.adi.action;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class InitializeContextAction implements ActionHandler {
	
	private static final Logger logger = Logger.getLogger(InitializeContextAction.class);
	private static final long serialVersionUID = -8826282628712226150L;

	@Override
	public void execute(ExecutionContext context) throws Exception {
		// Both names end in the token id, so parallel tokens keep separate values; token 42 reads
		// _allocated_resource_42 and writes _resource_host_42.
		final String resourceHostVariable = "_resource_host_"+context.getToken().getId();
		final String systemAllocatedResourceVariable = "_allocated_resource_"+context.getToken().getId();
		String systemAllocatedResource = (String) context.getProcessInstance().getContextInstance().getTransientVariable(systemAllocatedResourceVariable);
		logger.debug("System Allocated Resource:"+systemAllocatedResource);
		
		// If the transient variable was never set, null is passed on here.
		context.setVariable(resourceHostVariable, systemAllocatedResource);	
	}
}
