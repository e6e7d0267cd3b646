package com.sysavio.workflow.pluginmanager.entities;

/**
 * The "scope" of an adaptor; application or message awareness.
 */
public enum ScopeDescriptor {
    /**
     * The adaptor is associated with the application, and not specific to the message.
     */
    APPLICATION,
    /**
     * The adaptor is associated with the messages, and not the application.
     */
    MESSAGE;
}
