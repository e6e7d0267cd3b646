/*
 * Finds the resource tied to a token id. It uses the superclass's no-argument constructor, since
 * no resource type is given.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

public class GetResourceByTokenCallable extends ResourceServiceCallable<Resource>
{
    private static final long serialVersionUID = -3597025234218898309L;
    
    /**
     * Held as a primitive long, so the token id can never be null.
     */
    private long tokenId;
    
    public GetResourceByTokenCallable(long tokenId)
    {
        this.tokenId = tokenId;
    }

    @Override
    protected Resource performServiceTask() throws Exception
    {
        return getService().getResourceByToken(tokenId);
    }

}
