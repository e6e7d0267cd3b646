/*
 * Wraps deleting one resource by id as a task that returns the service's Boolean result.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

public class DeleteResourceCallable extends ResourceServiceCallable<Boolean>
{
    private static final long serialVersionUID = 6900492240207354003L;
    
    private long resourceId;
    
    public DeleteResourceCallable(long resourceTypeId, long resourceId)
    {
        super(resourceTypeId);
        // Only the resource id reaches deleteResource; the type id goes to the superclass
        // constructor.
        this.resourceId = resourceId;
    }

    @Override
    protected Boolean performServiceTask() throws Exception
    {
        return getService().deleteResource(resourceId);
    }
}
