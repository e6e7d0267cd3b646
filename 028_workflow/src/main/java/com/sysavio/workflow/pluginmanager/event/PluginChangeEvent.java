package com.sysavio.workflow.pluginmanager.event;

import java.util.Date;

/**
 * A plug-in change event.
 */
public class PluginChangeEvent extends PluginManagementEvent {
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -1716982751855991667L;

    private final String pluginFolder;
    private final PluginChangeEventType eventType;
    private final Date timestamp;

    /**
     * Create a new plug-in event, stamped with the current time.
     * 
     * @param source the source of the event
     * @param pluginFolder the plug-in folder
     * @param eventType the event type
     */
    public PluginChangeEvent(Object source, String pluginFolder, PluginChangeEventType eventType) {
        // The timestamp is taken when the event object is built, not when the folder change
        // happened.
        this(source, pluginFolder, eventType, new Date());
    }

    /**
     * Create a new plug-in event.
     * 
     * @param source the source of the event
     * @param pluginFolder the plug-in folder
     * @param eventType the event type
     * @param timestamp the timestamp
     */
    public PluginChangeEvent(Object source, String pluginFolder, PluginChangeEventType eventType, Date timestamp) {
        super(source);
        this.pluginFolder = pluginFolder;
        this.eventType = eventType;
        // The Date is stored as given, and getTimestamp returns that same instance. Changing it
        // afterwards changes the event's time, even though the field is final.
        this.timestamp = timestamp;
    }

    /**
     * Get the plugin folder path
     * 
     * @return the plugin path
     */
    public String getPluginFolder() {
        return this.pluginFolder;
    }

    /**
     * Get the change event type for this event
     * 
     * @return the event type
     */
    public PluginChangeEventType getPluginChangeType() {
        return this.eventType;
    }

    /**
     * Get the timestamp
     * 
     * @return the timestamp
     */
    public Date getTimestamp() {
        return this.timestamp;
    }
}
