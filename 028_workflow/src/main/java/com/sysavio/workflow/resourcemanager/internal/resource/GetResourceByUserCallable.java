/*
 * Looks up a resource by user name. The type id goes to the superclass constructor, while
 * getResourceByUser receives only the name.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class GetResourceByUserCallable extends ResourceServiceCallable<Resource>
{
    private static final long serialVersionUID = -7981352226042510354L;
    
    /**
     * Stored as given, so a null name is passed to the service unchanged.
     */
    private String userName;
    
    public GetResourceByUserCallable(Long resourceTypeId, String userName)
    {
        super(resourceTypeId);
        this.userName = userName;
    }

    @Override
    protected Resource performServiceTask() throws Exception
    {
        return getService().getResourceByUser(userName);
    }
}
