/*
 * A HandleEventCallable subtype that adds no state or behaviour; it forwards the event key and
 * event unchanged to its superclass.
 */
package com.sysavio.workflow.resourcemanager.internal.event;

import com.sysavio.workflow.core.event.WorkflowEvent;

public class LocalHandleEventCallable extends HandleEventCallable {

    private static final long serialVersionUID = -13345784916247452L;

    public LocalHandleEventCallable(ResourceManagementEventKey eventKey,
	    WorkflowEvent event) {
	super(eventKey, event);
    }

}
