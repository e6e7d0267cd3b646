/*
 * Tells the JAX-RS runtime which resources to serve. Four objects are created once and returned
 * from getSingletons, and ten resource classes are returned from getClasses for the runtime to
 * instantiate per request. Both sets are filled in the constructor and handed out as the same
 * mutable instances, so a new resource is added by putting it into one set in the constructor.
 */
package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.rest.services.internal.ActivityResource;
import com.sysavio.workflow.rest.services.internal.ComponentResource;
import com.sysavio.workflow.rest.services.internal.MessageResource;
import com.sysavio.workflow.rest.services.internal.ProcessesNGResource;
import com.sysavio.workflow.rest.services.internal.ProcessesResource;
import com.sysavio.workflow.rest.services.internal.ResourceGroupsNGResource;
import com.sysavio.workflow.rest.services.internal.ResourceGroupsResource;
import com.sysavio.workflow.rest.services.internal.ResourcesResource;
import com.sysavio.workflow.rest.services.internal.TasksResource;
import com.sysavio.workflow.rest.services.internal.TemplatesResource;
import com.sysavio.workflow.rest.services.internal.WorkflowHealthCheck;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class WorkflowRESTServicesApplication extends Application {

    /**
     * Singleton instances serve every request concurrently, so any state they hold is shared
     * across threads.
     */
    Set<Object> singletons = new HashSet<Object>();   
    Set<Class<?>> classes = new HashSet<>();

    private ActionsResource wfActionsService = new ActionsResource();
    private IAlarmsResource alarmsResource = new AlarmsResource();
    private IComponentResource workflowComponenetResource;
    private IMessageResource messageResource = new MessageResource();
	
    public WorkflowRESTServicesApplication () {

        // Field initializers run before this constructor body, so the three resources created at
        // declaration are already non-null when all four are added below.
        workflowComponenetResource = new ComponentResource();

        singletons.add(wfActionsService);
        singletons.add(alarmsResource);
        singletons.add(workflowComponenetResource);
        singletons.add(messageResource);

        // Per-request resource classes
        classes.add(ResourceGroupsResource.class);
        classes.add(ResourceGroupsNGResource.class);
        classes.add(ResourcesResource.class);
        classes.add(TemplatesResource.class);
        classes.add(ProcessesResource.class);
        classes.add(ProcessesNGResource.class);
        classes.add(ActivityResource.class);
        classes.add(TasksResource.class);
        classes.add(WorkflowHealthCheck.class);
        classes.add(UtilityResource.class);
    }
	
	@Override
	public Set<Class<?>> getClasses() {
		return classes;
	}
	
	@Override
	public Set<Object> getSingletons() {
		return singletons;
	}
}
