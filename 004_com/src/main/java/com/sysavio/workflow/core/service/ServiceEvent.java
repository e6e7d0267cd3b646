/*
 * Workflow event that carries a service and the kind of change it reports; the service is also
 * handed to the WorkflowEvent constructor.
 */
package com.sysavio.workflow.core.service;

import com.sysavio.workflow.core.event.WorkflowEvent;

public class ServiceEvent extends WorkflowEvent {

	private ServiceEvents event;
	private Service service;
	
	public ServiceEvent(Service service, ServiceEvents event) {
		super(service);
		this.service = service;
		this.event = event;
	}

	public ServiceEvents getEvent() {
		return event;
	}
	
	public Service getService() {
		return service;
	}

}
