package com.sysavio.workflow.core.service;

import com.sysavio.workflow.core.event.WorkflowEvent;

/**
 * Service life cycle events that are triggered during
 * start-up and shut-down of the system
 */
public class ServiceEvent extends WorkflowEvent
{
	private static final long serialVersionUID = 8854228790737719884L;
	private ServiceEvents event;
    private Service service;
    
    public ServiceEvent(Service service, ServiceEvents event)
    {
        // The service is both the event source and the value of getService. The life cycle stage
        // is held separately.
        super(service);
        this.service = service;
        this.event = event;
    }
    
    public ServiceEvents getEvent()
    {
        return event;
    }
    
    public Service getService()
    {
        return service;
    }
}
