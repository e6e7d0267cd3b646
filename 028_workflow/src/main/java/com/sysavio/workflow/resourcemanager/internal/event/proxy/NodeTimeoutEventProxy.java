package com.sysavio.workflow.resourcemanager.internal.event.proxy;

import com.sysavio.workflow.driver.event.NodeTimeoutEvent;

/**
 * A proxy class for {@link NodeTimeoutEvent}
 * 
 */
public class NodeTimeoutEventProxy extends NodeTimeoutEvent {

    private static final long serialVersionUID = 4620588050624080193L;

    /**
     * Captured at construction and returned by the override below instead of the superclass
     * lookup.
     */
    private final Long resourceGroupId;

    /**
     * Construct a proxy of a {@link NodeTimeoutEvent}
     * 
     * @param event
     */
    public NodeTimeoutEventProxy(NodeTimeoutEvent event) {
	// The token and node are swapped for proxies. Null stays null, and a token that is not a
	// CustomToken throws IllegalArgumentException.
	super(event.getSource(), ProxyBuilder.createProxyToken(
		event.getToken()), ProxyBuilder.createProxyNode(event
		.getNode()));
	this.resourceGroupId = event.getResourceGroupId();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sysavio.workflow.driver.event.NodeTimeoutEvent#getResourceGroupId
     * ()
     */
    @Override
    public Long getResourceGroupId() {
	return this.resourceGroupId;
    }
}
