/*
 * Returns the resource service's ComponentHealthStatus as the task result. It is built through the
 * superclass's no-argument constructor, with no type id.
 */
package com.sysavio.workflow.resourcemanager.internal.resource;

import com.sysavio.workflow.core.health.ComponentHealthStatus;

public class GetHealthStatusCallable extends ResourceServiceCallable<ComponentHealthStatus>
{
    private static final long serialVersionUID = -5270528108785385796L;

    @Override
    protected ComponentHealthStatus performServiceTask() throws Exception
    {
        return getService().getHealthStatus();
    }

}
