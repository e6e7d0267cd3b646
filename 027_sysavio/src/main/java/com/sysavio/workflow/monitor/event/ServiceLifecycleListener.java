package com.sysavio.workflow.monitor.event;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceEvent;

import org.apache.log4j.Logger;

/**
 * This class implements simple lifecycle listener using event mediator pattern. 
 */
public class ServiceLifecycleListener implements Service, IColleague 
{
	/**
	 * Used as both the service name and the colleague name.
	 */
	private static final String NAME = "lifecycle-listener";
	
	private static final Logger logger = Logger.getLogger(ServiceLifecycleListener.class);
	

	/**
	 * @return value of {@link #NAME}
	 */
	@Override
	public String getServiceName() 
	{
		return NAME;
	}

	@Override
	public void start() 
	{
		// Events reach receive only between start and the matching stop, which both use the same
		// shared mediator instance.
		DefaultMediator.getInstance().register(this);
	}

	@Override
	public void stop() 
	{
		DefaultMediator.getInstance().unregister(this);
	}

	/**
	 * @return value of {@link #NAME}
	 */
	@Override
	public String getColleagueName() 
	{
		return NAME;
	}

	/**
	 * @return {@link ColleaguePriority#LOW}
	 */
	@Override
	public ColleaguePriority getColleaguePriority() 
	{
		return ColleaguePriority.LOW;
	}

	/**
	 * Logs service lifecycle events; all other events are ignored.
	 */
	@Override
	public void receive(WorkflowEvent e) 
	{
		// A null event also fails this instanceof test, so null and non-service events are dropped
		// without logging.
		if (!(e instanceof ServiceEvent))
			return;
		
		ServiceEvent event = ServiceEvent.class.cast(e);
		logger.debug(event.getService().getServiceName() + " " + event.getEvent());
	}

}
