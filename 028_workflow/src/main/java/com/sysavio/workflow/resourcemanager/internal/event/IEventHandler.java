package com.sysavio.workflow.resourcemanager.internal.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.resourcemanager.internal.IResourceManagementService;

/**
 * Responsible for handling events that were posted (or sent) to us
 */
public interface IEventHandler extends IResourceManagementService {

    /**
     * Called with the request's resource type id already set when the handler is
     * IResourceTypeIdAware.
     */
    void handleEvent(WorkflowEvent event);

}
