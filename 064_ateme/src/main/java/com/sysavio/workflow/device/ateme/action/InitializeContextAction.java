package com.sysavio.workflow.device.ateme.action;

import com.sysavio.workflow.core.WorkflowProcess;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class InitializeContextAction implements ActionHandler
{
	// Process variable keys, as constants
	private static final long serialVersionUID = 7758619443590596779L;
	private static final String TASK_ID = "taskId";
	private static final String PROFILER_ID = "profilerId";
    private static final String OLD_JOB_PRIORITY = "oldJobPriority";
    private static final String RESOURCE = "resource";

    // logger
	private Logger logger = Logger.getLogger(InitializeContextAction.class);

    /**
     * @param context
     * @throws Exception
     */
    @Override
    public void execute(ExecutionContext context) throws Exception
    {
    	// Initialize parent workflow priority in the activity
		String oldJobPriority = (String) context.getVariable(OLD_JOB_PRIORITY);
		// Only a missing or blank value is filled in, so a priority recorded by an earlier run is
		// kept.
		if (oldJobPriority==null || oldJobPriority.trim().equals(""))
		{
			// Set the current workflow priority value for parent workflow
			WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
			context.setVariable(OLD_JOB_PRIORITY, process.getPriority().toString());
		}

		// get system selected ateme resource - set - for full job
		String systemAllocatedResourceVariable = "_allocated_resource_"+context.getToken().getId();
		String systemAllocatedResource = (String)context.
		                                 getProcessInstance().
		                                 getContextInstance().
		                                 getTransientVariable(systemAllocatedResourceVariable);
		logger.debug("Allocated resource for work order ["+context.getToken().getId()+"] = " + systemAllocatedResource);
		// set the resource for the variable currently being used:
		if (systemAllocatedResource!=null && 
             !systemAllocatedResource.trim().equals(""))
    	{
			context.setVariable(RESOURCE, systemAllocatedResource);
    	}
		// get runtime resource host name
		String resourceHostVariable = "_resource_host_"+context.getToken().getId();
		// Copies whatever RESOURCE holds after the override above, so the per-token host follows
		// the allocated resource when there is one. If neither was ever set, this stores null.
		context.setVariable(resourceHostVariable, context.getVariable(RESOURCE));

		// check for null taskId
		String taskId = (String) context.getVariable(TASK_ID);
		// Only null is defaulted; a blank taskId is left as is.
		if (taskId==null)
		{
			// default to empty taskId, so context variable is present
			context.setVariable(TASK_ID, "");
		}
		
		// check for null profilerId
		String profilerId = (String) context.getVariable(PROFILER_ID);
		if (profilerId==null)
		{
			// default to empty profilerId, so context variable is present
			context.setVariable(PROFILER_ID, "");
		}
    }

}
