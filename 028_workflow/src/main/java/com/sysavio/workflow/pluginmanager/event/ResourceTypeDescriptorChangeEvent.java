package com.sysavio.workflow.pluginmanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;

/**
 * A descriptor change event will be triggered when a descriptor has changed in some way, which is consistent with the
 * result of a plug-in update.
 */
public class ResourceTypeDescriptorChangeEvent extends WorkflowEvent {
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -3723217982125875218L;

    /**
     * The new or update resource type descriptor which caused the event to be triggered
     */
    private ResourceTypeDescriptor descriptor;

    /**
     * The old resource type descriptor. If null, this event indicates a new descriptor.
     */
    private ResourceTypeDescriptor oldDescriptor;

    /**
     * Create a new ResourceTypeDescriptor change event for a new descriptor.
     * 
     * @param descriptor the new descriptor which caused this event to initiate
     */
    public ResourceTypeDescriptorChangeEvent(ResourceTypeDescriptor descriptor) {
        // A null old descriptor is what marks this event as a creation rather than an update.
        this(descriptor, null);
    }

    /**
     * Create a new ResourceTypeDescriptor change event.
     * 
     * @param descriptor the new descriptor which caused this event to initiate
     * @param oldDescriptor the old descriptor instance. If null, the event indicates a new descriptor.
     */
    public ResourceTypeDescriptorChangeEvent(ResourceTypeDescriptor descriptor, ResourceTypeDescriptor oldDescriptor) {
        // This class extends WorkflowEvent directly, so the implicit super() runs WorkflowEvent's
        // no-argument constructor. The source is whatever that sets, not the registry lookup used
        // by PluginManagementEvent.
        this.descriptor = descriptor;
        this.oldDescriptor = oldDescriptor;
    }

    /**
     * Get the descriptor which caused the event to initiate.
     * 
     * @return the new descriptor
     */
    public ResourceTypeDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Get the old descriptor instance which was replaced by the descriptor instance during an update event.
     * 
     * @return the old descriptor instance or null when a new descriptor is created.
     */
    public ResourceTypeDescriptor getOldDescriptor() {
        // This is null for a creation. An update carries both the new and the replaced descriptor
        // instances.
        return oldDescriptor;
    }
}
