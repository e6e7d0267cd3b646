/*
 * Wraps creating a resource as a task whose result is the Resource returned by the service's
 * createResource call.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class CreateResourceCallable extends ResourceServiceCallable<Resource>
{
    private static final long serialVersionUID = -1724825563564335741L;
    
    private Resource resource;
    
    public CreateResourceCallable(Resource resource)
    {
        // The type id is read here, so a null resource, or one without a type, fails when the task
        // is built rather than when it runs.
        super(resource.getResourceType().getId());
        
        this.resource = resource;
    }

    @Override
    protected Resource performServiceTask() throws Exception
    {
        return getService().createResource(resource);
    }
}
