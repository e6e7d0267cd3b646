package com.sysavio.workflow.resourcemanager.internal.event.proxy;

import com.sysavio.workflow.driver.event.message.TaskUpdateEvent;

/**
 * A {@link TaskUpdateEvent} proxy
 * 
 */
public class TaskUpdateEventProxy extends TaskUpdateEvent {

    private static final long serialVersionUID = -7450231716451190522L;

    /**
     * Captured at construction and returned by the override below instead of the superclass
     * lookup.
     */
    private final Long resourceGroupId;

    /**
     * Creates a {@link TaskUpdateEventProxy} based upon the specified event
     * 
     * @param event
     */
    public TaskUpdateEventProxy(TaskUpdateEvent event) {
	// Only the token is proxied; the message and percent complete are copied as values.
	super(event.getSource(), ProxyBuilder.createProxyToken(event
		.getToken()), event.getMessage(), event.getPercentComplete());
	this.resourceGroupId = event.getResourceGroupId();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sysavio.workflow.driver.event.message.TaskUpdateEvent#getResourceGroupId
     * ()
     */
    @Override
    public Long getResourceGroupId() {
	return this.resourceGroupId;
    }

}
