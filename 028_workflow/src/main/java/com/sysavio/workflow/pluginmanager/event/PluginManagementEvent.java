package com.sysavio.workflow.pluginmanager.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;

/**
 * A base plug-in/plug-in extension manager event.
 * 
 * @see ResourceTypeDescriptorChangeEvent
 */
public abstract class PluginManagementEvent extends WorkflowEvent {
    private static final long serialVersionUID = -5918809778528749781L;

    /**
     * Create an event whose source is the plugin management instance
     */
    protected PluginManagementEvent() {
        // The source is looked up in the default ServiceRegistry. PluginManagement must be
        // registered there before any event using this constructor is created.
        super(getManager());
    }

    /**
     * Create a new extension change event.
     * 
     * @param source the source of the event
     */
    public PluginManagementEvent(Object source) {
        // Subclasses that call no constructor explicitly reach the protected one above instead of
        // this one.
        super(source);
    }

    /**
     * Create a new extension change event.
     * 
     * @param source the source of the event
     * @param topic the topic of the event
     */
    public PluginManagementEvent(Object source, String topic) {
        super(source, topic);
    }

    /**
     * Get a reference to the plugin management instance.
     * 
     * @return the plugin management instance from the default service registry
     */
    private static PluginManagement getManager() {
        return ServiceRegistry.getDefault().lookup(PluginManagement.class);
    }

}
