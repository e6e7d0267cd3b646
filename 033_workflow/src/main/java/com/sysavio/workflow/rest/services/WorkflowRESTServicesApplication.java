/*
 * Registers the workflow REST resources with the JAX-RS runtime. Three resource objects are
 * created once and served through getSingletons, so each one instance handles every request, while
 * six resource classes are served through getClasses for the runtime to instantiate itself. Both
 * sets are filled in the constructor, and each getter returns the same set every call.
 */
package com.sysavio.workflow.rest.services;

import com.sysavio.workflow.rest.services.internal.ActivityResource;
import com.sysavio.workflow.rest.services.internal.ComponentResource;
import com.sysavio.workflow.rest.services.internal.ProcessesResource;
import com.sysavio.workflow.rest.services.internal.ResourceGroupsResource;
import com.sysavio.workflow.rest.services.internal.ResourcesResource;
import com.sysavio.workflow.rest.services.internal.TasksResource;
import com.sysavio.workflow.rest.services.internal.TemplatesResource;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * This registers the workflow REST services.
 * 
 */
public class WorkflowRESTServicesApplication extends Application {

    Set<Object> singletons = new HashSet<Object>();
    Set<Class<?>> classes = new HashSet<Class<?>>();

    /**
     * Field initialisers run before the constructor body, so these objects exist when added to
     * singletons below.
     */
    private ActionsResource wfActionsService = new ActionsResource();
    private IAlarmsResource alarmsResource = new AlarmsResource();
    private IComponentResource workflowComponenetResource = new ComponentResource();

    public WorkflowRESTServicesApplication() {

        singletons.add(wfActionsService);
        singletons.add(alarmsResource);
        singletons.add(workflowComponenetResource);

        // Registered by class, so the runtime creates their instances, by default one per request.
        classes.add(ResourceGroupsResource.class);
        classes.add(ResourcesResource.class);
        classes.add(TemplatesResource.class);
        classes.add(ProcessesResource.class);
        classes.add(ActivityResource.class);
        classes.add(TasksResource.class);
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
