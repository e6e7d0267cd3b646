/*
 * Restores a workflow process's priority from the oldJobPriority process variable, which
 * InitializeContextAction fills with the priority's string form.
 */
package com.sysavio.workflow.device.baton.action;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class ResetJobPriorityAction implements ActionHandler{
	private static final long serialVersionUID = 5977484965842246287L;
	
	private static final String OLD_JOB_PRIORITY = "oldJobPriority";	

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		String oldJobPriority = (String)executionContext.getVariable(OLD_JOB_PRIORITY);
			
		// A missing or blank variable leaves the current priority unchanged.
		if (oldJobPriority != null && !oldJobPriority.trim().equals("")) {
			WorkflowProcess process = (WorkflowProcess)executionContext.getToken().getProcessInstance();
			// Restore the process's original priority
			ProcessPriority oldPriority = ProcessPriority.valueOf(oldJobPriority);
			process.setPriority(oldPriority);
		}
	}

}
