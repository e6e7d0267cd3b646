/*
 * A resource failure raised with a token and a resource; all of its state comes from the
 * token-based ResourceFailedEvent constructor, so its key carries group id -1.
 */
package com.sysavio.workflow.resourcemanager.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.resourcemanager.entities.Resource;

public class ForwardedNodeTimeoutEvent extends ResourceFailedEvent {
    private static final long serialVersionUID = -975020836532207174L;

    public ForwardedNodeTimeoutEvent(Object source, CustomToken token, Resource resource) {
        super(token, resource);
    }
}
