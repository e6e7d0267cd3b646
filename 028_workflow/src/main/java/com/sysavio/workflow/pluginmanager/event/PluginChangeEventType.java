package com.sysavio.workflow.pluginmanager.event;

/**
 * The type of a plug-in change event.
 * 
 * @see PluginChangeEvent
 */
public enum PluginChangeEventType {
    /**
     * The plug-in has been created within the plug-ins folder.
     */
    CREATE,
    /**
     * The plug-in has been updated within the plug-ins folder.
     */
    UPDATE,
    /**
     * The plug-in has been deleted from the plug-ins folder.
     */
    DELETE;
}
