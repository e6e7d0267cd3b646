package com.sysavio.workflow.pluginmanager.event;

import com.sysavio.workflow.pluginmanager.entities.ResourceGroupDescriptor;

/**
 * A descriptor change event will be triggered when a descriptor has changed in some way.
 * <p>
 * Event source will be the {@link PluginManagement} instance.
 */
public class ResourceGroupDescriptorChangeEvent extends PluginManagementEvent {
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 9179583556175585153L;

    /**
     * The new or update plug-in descriptor which caused the event to be triggered
     */
    private ResourceGroupDescriptor descriptor;

    /**
     * The old plug-in descriptor. If null, this event indicates a new descriptor.
     */
    private ResourceGroupDescriptor oldDescriptor;

    /**
     * Create a new ResourceGroupDescriptor change event for a new descriptor.
     * 
     * @param descriptor the new descriptor which caused this event to initiate
     */
    public ResourceGroupDescriptorChangeEvent(ResourceGroupDescriptor descriptor) {
        // A null old descriptor is what marks this event as a creation rather than an update.
        this(descriptor, null);
    }

    /**
     * Create a new ResourceGroupDescriptor change event.
     * 
     * @param descriptor the new descriptor which caused this event to initiate
     * @param oldDescriptor the old descriptor. If null, the event indicates a new descriptor.
     */
    public ResourceGroupDescriptorChangeEvent(ResourceGroupDescriptor descriptor, ResourceGroupDescriptor oldDescriptor) {
        // The implicit super() runs PluginManagementEvent's protected constructor. That is why the
        // source is the registered PluginManagement instance and not a caller-supplied object.
        this.descriptor = descriptor;
        this.oldDescriptor = oldDescriptor;
    }

    /**
     * Get the descriptor which caused the event to initiate.
     * 
     * @return the new descriptor
     */
    public ResourceGroupDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Get the old descriptor which was replaced by the new descriptor during an update event.
     * 
     * @return the old descriptor or null when a new descriptor is created.
     */
    public ResourceGroupDescriptor getOldDescriptor() {
        // This is null for a creation. An update carries both the new and the replaced descriptor.
        return oldDescriptor;
    }
}
