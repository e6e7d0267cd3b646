/*
 * Fetches the service's full resource list. It uses the superclass's no-argument constructor, so
 * no resource type id is given.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.List;

public class GetAllResourcesCallable extends ResourceServiceCallable<List<Resource>>
{
    private static final long serialVersionUID = 3252066695001187928L;

    @Override
    protected List<Resource> performServiceTask() throws Exception
    {
        return getService().getAllResources();
    }

}
