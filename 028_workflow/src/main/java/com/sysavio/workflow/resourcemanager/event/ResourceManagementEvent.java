/*
 * Base for resource manager events, fixing the source handed to WorkflowEvent. Subclasses that
 * call no constructor explicitly get the ResourceManagement service from the default service
 * registry as their source. The others pass a source of their own, and optionally a topic.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;

/**
 * Resource Management Event.
 */
public abstract class ResourceManagementEvent extends WorkflowEvent {
    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = -2960282033632463559L;

    /**
     * Uses the registered resource manager as the event source.
     */
    protected ResourceManagementEvent() {
        super(getManager());
    }

    public ResourceManagementEvent(Object source) {
        super(source);
    }

    public ResourceManagementEvent(Object source, String topic) {
        super(source, topic);
    }

    /**
     * The registry lookup runs on every no-argument construction, and whatever it returns becomes
     * the event source.
     */
    private static ResourceManagement getManager() {
        return ServiceRegistry.getDefault().lookup(ResourceManagement.class);
    }
}
