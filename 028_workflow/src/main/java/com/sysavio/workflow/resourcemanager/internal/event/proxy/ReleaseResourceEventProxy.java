package com.sysavio.workflow.resourcemanager.internal.event.proxy;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;

/**
 * A proxy class for {@link ReleaseResourceEvent}
 * 
 */
public class ReleaseResourceEventProxy extends ReleaseResourceEvent {

    private static final long serialVersionUID = 3350704958025778952L;

    /**
     * Construct a proxy of a {@link ReleaseResourceEvent}
     * 
     * @param event
     */
    public ReleaseResourceEventProxy(ReleaseResourceEvent event) {
	// Only the resource id is carried over, into a freshly built Resource.
	super(event.getSource(), ProxyBuilder.createProxyToken(event
		.getToken()), ProxyBuilder.createProxyNode(event
		.getNode()), event.getResourceGroupId(), new Resource(event
	    .getResourceId()));
	// Set the node within the CustomToken
	getToken().setNode(getNode());
    }

}
