/*
 * Looks up a resource by connection string, optionally narrowed to a resource group. Whether a
 * group is set decides which service overload runs.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class GetResourceByConnectionStringCallable extends ResourceServiceCallable<Resource>
{
    private static final long serialVersionUID = -7981352226042510354L;
    
    private String connectionString;
    /**
     * Null means no group filter. The constructor overwrites this field with whatever group id it
     * receives, including null.
     */
    private Long groupId = null;
    
    public GetResourceByConnectionStringCallable(Long resourceTypeId, 
        String connectionString, Long resourceGroupId)
    {
        super(resourceTypeId);
        this.connectionString = connectionString;
        groupId = resourceGroupId;
    }

    @Override
    protected Resource performServiceTask() throws Exception
    {
        Resource resource = null;
    	
    	// For example, a group id of 7 calls the two-argument overload with 7, while a null group
    	// calls the single-argument one.
    	if(groupId == null)
    	{
    		resource = getService().getResourceByConnectionString(connectionString);
    	}
    	else
    	{
    		resource = getService().getResourceByConnectionString(connectionString, groupId);
    	}
    	
        return resource;
    }
}
