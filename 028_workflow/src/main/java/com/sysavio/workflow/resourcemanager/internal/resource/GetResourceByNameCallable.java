/*
 * Looks up a resource by name; performServiceTask passes only the name to getResourceByName.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class GetResourceByNameCallable extends ResourceServiceCallable<Resource>
{
    private static final long serialVersionUID = -7534739423118276550L;
    
    private String resourceName;
    
    public GetResourceByNameCallable(Long resourceTypeId, String resourceName)
    {
        // The type id goes to the superclass constructor and is not part of the lookup call below.
        super(resourceTypeId);
        this.resourceName = resourceName;
    }

    @Override
    protected Resource performServiceTask() throws Exception
    {
        return getService().getResourceByName(resourceName);
    }
}
