/*
 * Prepares process variables for a job run as a jBPM action. On the first run it saves the
 * process's current priority in oldJobPriority and raises the process to HIGHEST. If resource is
 * unset, it fills it from a transient allocation keyed by token id. It then copies resource into a
 * per-token host variable and makes sure jobId is never null.
 */
package com.sysavio.workflow.device.Rhozet.action;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class InitializeContextAction implements ActionHandler
{
    /**
     * <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 7758619443590596779L;
    
    private final static String JOB_ID = "jobId";
    
    private final static String OLD_JOB_PRIORITY = "oldJobPriority";

    private final static String RESOURCE = "resource";
    
    public void execute(ExecutionContext context) throws Exception
    {               
        String oldJobPriority = (String)context.getVariable(OLD_JOB_PRIORITY);
        
        // This guard keeps a second run from replacing the saved priority with HIGHEST, so the
        // later reset still gets back the priority the process first had.
        if (oldJobPriority == null || oldJobPriority.trim().equals(""))
        {
            WorkflowProcess process = (WorkflowProcess)context.getToken().getProcessInstance();
            context.setVariable(OLD_JOB_PRIORITY, process.getPriority().toString());
            process.setPriority(ProcessPriority.HIGHEST);
        }
        
        String resource = (String)context.getVariable(RESOURCE);
        
        if ((resource == null) || resource.trim().equals(""))
        {
            // The key is built per token, so token 42 reads "_allocated_resource_42".
            String systemAllocatedResourceVariable = "_allocated_resource_" + context.getToken().getId();
            String systemAllocatedResource = (String)context.getProcessInstance().getContextInstance().getTransientVariable(systemAllocatedResourceVariable);
            
            if ( (systemAllocatedResource != null) && !systemAllocatedResource.trim().equals("") )
            {
                context.setVariable(RESOURCE, systemAllocatedResource);
            }
        }
        
        // This is written even when resource is still unset, so the host variable can hold null.
        String resourceHostVariable = "_resource_host_" + context.getToken().getId();
        context.setVariable(resourceHostVariable, context.getVariable(RESOURCE));
        
        String jobId = (String)context.getVariable(JOB_ID);
        // Only null is replaced; an existing id, even an empty one, is kept.
        if (jobId == null)
        {
        	context.setVariable(JOB_ID, "");
        }
    }

}
