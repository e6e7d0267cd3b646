package com.sysavio.workflow.device.baton.action;

import com.sysavio.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Assigns default values for known context instance variables.  Having default
 * values that can be referenced from the JPD file by EL expressions means we need
 * only fetch the context variables and not check for nulls.  
 * This is called near the beginning of the workflow to ensure all known process variables 
 * exist. This Action also stores the allocated Resource, if any, in the resource variable.
 * This is the default Resource that a workflow is associated with, it however can be reset later in the workflow
 * 
 *
 */
public class InitializeContextAction implements ActionHandler {
	private static final long serialVersionUID = 7758619443590596779L;
	
	private static final String TASK_ID = "taskId";
	private static final String PROFILER_ID = "profilerId";
	private static final String OLD_JOB_PRIORITY = "oldJobPriority";
	private static final String RESOURCE = "resource";
	
	private Logger logger = Logger.getLogger(InitializeContextAction.class);
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		
		// The priority is saved only when none is stored yet, so running this again keeps the
		// first saved value. ResetJobPriorityAction reads it back.
		String oldJobPriority = (String)executionContext.getVariable(OLD_JOB_PRIORITY);
		if (oldJobPriority == null || oldJobPriority.trim().equals("")) {
			WorkflowProcess process = (WorkflowProcess)executionContext.getToken().getProcessInstance();
			// Store original process's priority for later restore
			executionContext.setVariable(OLD_JOB_PRIORITY, process.getPriority().toString());
		}
		// The allocation is read per token from a transient variable, e.g. token 42 reads
		// "_allocated_resource_42".
		String systemAllocatedResourceVariable = "_allocated_resource_" + executionContext.getToken().getId();
		String systemAllocatedResource = (String)executionContext.getProcessInstance().getContextInstance().getTransientVariable(systemAllocatedResourceVariable);
		logger.debug("Allocated resource for work order [" + executionContext.getToken().getId()+"] = " + systemAllocatedResource);
		
		// A null or blank allocation leaves any existing resource variable untouched.
		if (systemAllocatedResource != null && !systemAllocatedResource.trim().equals("")) {
			executionContext.setVariable(RESOURCE, systemAllocatedResource);
		}

		// Copies the current resource, which may be null, into a per-token variable such as
		// "_resource_host_42".
		String resourceHostVariable = "_resource_host_"+executionContext.getToken().getId();
		executionContext.setVariable(resourceHostVariable, executionContext.getVariable(RESOURCE));
		
		String taskId = (String)executionContext.getVariable(TASK_ID);
		// Only missing values get the empty-string default. Values already set are kept.
		if(taskId == null) {
			executionContext.setVariable(TASK_ID, "");
		}
		
		String profilerId = (String)executionContext.getVariable(PROFILER_ID);		
		if(profilerId == null) {
			executionContext.setVariable(PROFILER_ID, "");
		}
	}
}
