/*
 * Asks the service for its count of active resources and returns that count as the task's Integer
 * result.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

public class GetActiveResourcesCountCallable extends ResourceServiceCallable<Integer>
{
    private static final long serialVersionUID = 3252066695001187928L;

    @Override
    protected Integer performServiceTask() throws Exception
    {
        return getService().getActiveResourcesCount();
    }

}
