/*
 * Restores a process's priority from the oldJobPriority text that InitializeContextAction saved
 * before raising it to HIGHEST. When that variable is null or blank, it changes nothing.
 */
package com.sysavio.workflow.device.Rhozet.action;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class ResetJobPriorityAction implements ActionHandler
{
    /**
     * <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 5977484965842246287L;
    
    private final static String OLD_JOB_PRIORITY = "oldJobPriority";
    
    public void execute(ExecutionContext context) throws Exception
    {   
        String oldJobPriority = (String)context.getVariable(OLD_JOB_PRIORITY);
        
        if (oldJobPriority != null && !oldJobPriority.trim().equals(""))
        {
            WorkflowProcess process = (WorkflowProcess)context.getToken().getProcessInstance();
            // The saved text came from the priority's toString and is turned back into a priority
            // here.
            process.setPriority(ProcessPriority.valueOf(oldJobPriority));
        }
    }
}
