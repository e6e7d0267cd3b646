/*
 * Registers the workflow REST resources with the JAX-RS runtime. Four resources are built once in
 * the constructor and handed over as singletons, so they keep their state across requests.
 * ComponentResource relies on this to keep its cached metadata. The other eight are registered as
 * classes, and the runtime creates and injects their instances itself. Both getters return the
 * live sets filled by the constructor.
 */
package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.rest.services.internal.ActivityResource;
import com.sysavio.workflow.rest.services.internal.ComponentResource;
import com.sysavio.workflow.rest.services.internal.MessageResource;
import com.sysavio.workflow.rest.services.internal.ProcessesResource;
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
     * The Set of singletons for REST services.
     */
    Set<Object>                singletons = new HashSet<>();
    
    /**
     * The set of classes.
     */
    Set<Class<?>>              classes    = new HashSet<>();
    
    /**
     * Built when the field is initialised, before the constructor body runs, and added to the
     * singletons like the three fields below.
     */
    private ActionsResource wfActionsService = new ActionsResource();
    
    private IAlarmsResource     alarmsResource;
    
    private IComponentResource workflowComponenetResource;
    
    private IMessageResource    messageResource;
    
    public WorkflowRESTServicesApplication() {
        alarmsResource = new AlarmsResource();
        messageResource = new MessageResource();
        workflowComponenetResource = new ComponentResource();
        singletons.add(wfActionsService);
        singletons.add(alarmsResource);
        singletons.add(workflowComponenetResource);
        singletons.add(messageResource);
        // For these entries the runtime creates the instances, so their @Context fields are
        // injected by the runtime.
        classes.add(ResourceGroupsResource.class);
        classes.add(ResourcesResource.class);
        classes.add(TemplatesResource.class);
        classes.add(ProcessesResource.class);
        classes.add(ActivityResource.class);
        classes.add(TasksResource.class);
        classes.add(WorkflowHealthCheck.class);
        // UtilityResource is registered as a class, so its uri field is injected on the instances
        // the runtime creates.
        classes.add(UtilityResource.class); 
    }
    
    @Override
    public Set<Class<?>> getClasses() {
        // Returns the set itself, so changes made to it after construction are visible to the
        // runtime.
        return classes;
    }
    
    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }
}
