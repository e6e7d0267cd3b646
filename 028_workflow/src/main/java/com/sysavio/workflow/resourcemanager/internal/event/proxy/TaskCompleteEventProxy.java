package com.sysavio.workflow.resourcemanager.internal.event.proxy;

import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;

/**
 * A {@link TaskCompleteEvent} proxy
 * 
 */
public class TaskCompleteEventProxy extends TaskCompleteEvent {

    private static final long serialVersionUID = 6498276073376081064L;

    /**
     * Captured at construction and returned by the override below instead of the superclass
     * lookup.
     */
    private final Long resourceGroupId;

    /**
     * Creates a {@link TaskCompleteEventProxy} based upon the specified event
     * 
     * @param event
     */
    public TaskCompleteEventProxy(TaskCompleteEvent event) {
	// Only the token is proxied; source and message are passed as they are.
	super(event.getSource(), ProxyBuilder.createProxyToken(event
		.getToken()), event.getMessage());
	this.resourceGroupId = event.getResourceGroupId();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sysavio.workflow.driver.event.message.TaskCompleteEvent#getResourceGroupId
     * ()
     */
    @Override
    public Long getResourceGroupId() {
	return this.resourceGroupId;
    }

}
