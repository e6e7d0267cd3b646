package com.sysavio.workflow.resourcemanager.internal.event.proxy;

import com.sysavio.workflow.driver.event.WorkflowProcessEvent;

/**
 * A {@link WorkflowProcessEvent} proxy
 * 
 */
public class WorkflowProcessEventProxy extends WorkflowProcessEvent {

    private static final long serialVersionUID = -7607484035263991874L;

    /**
     * Captured at construction and returned by the override below instead of the superclass
     * lookup.
     */
    private final Long resourceGroupId;

    /**
     * Creates a {@link WorkflowProcessEvent} proxy based upon the specified
     * event
     * 
     * @param event
     */
    public WorkflowProcessEventProxy(WorkflowProcessEvent event) {
	// Both the process and the token are replaced by proxies, and a null one stays null.
	super(event.getSource(), ProxyBuilder.createProxyProcess(event
		.getProcess()), ProxyBuilder.createProxyToken(event.getToken()),
		event.getType());
	this.resourceGroupId = event.getResourceGroupId();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sysavio.workflow.driver.event.WorkflowProcessEvent#getResourceGroupId
     * ()
     */
    @Override
    public Long getResourceGroupId() {
	return this.resourceGroupId;
    }
}
