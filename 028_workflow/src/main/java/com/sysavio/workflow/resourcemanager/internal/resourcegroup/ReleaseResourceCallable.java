/*
 * Carries a release request, a group id and a token id, for one resource type. When run, it calls
 * releaseResource on the local resource group service with the type id set for the request thread.
 */
package com.sysavio.workflow.resourcemanager.internal.resourcegroup;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

public class ReleaseResourceCallable extends ResourceGroupServiceCallable<ResourceGroup>
{
    private static final long serialVersionUID = 1914773811278940279L;

    private long resourceGroupId;

    private long tokenId;

    public ReleaseResourceCallable(long resourceTypeId, long resourceGroupId, long tokenId)
    {
        super(resourceTypeId);

        this.resourceGroupId = resourceGroupId;
        this.tokenId = tokenId;
    }

    protected ResourceGroup performServiceTask() throws Exception
    {
        return getService().releaseResource(resourceGroupId, tokenId);
    }
}
