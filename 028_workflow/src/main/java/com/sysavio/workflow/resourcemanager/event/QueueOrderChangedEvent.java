/*
 * Signals that a consumer's place in a queue changed, carrying its consumer key and a process
 * priority, both stored as given.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.resourcemanager.entities.ResourceConsumerKey;

public class QueueOrderChangedEvent extends ResourceManagementEvent implements IResourceConsumerAware {

    private static final long serialVersionUID = 6772585820457330321L;
    private ProcessPriority priority;
    private ResourceConsumerKey key;

    /**
     * Calls the no-argument super constructor implicitly, so the event source is the
     * ResourceManagement service looked up from the default service registry.
     */
    public QueueOrderChangedEvent(ResourceConsumerKey key, ProcessPriority priority) {
        this.key = key;
        this.priority = priority;
    }

    public ProcessPriority getPriority() {
        return priority;
    }

    @Override
    public ResourceConsumerKey getResourceConsumerKey() {
        return key;
    }
}
