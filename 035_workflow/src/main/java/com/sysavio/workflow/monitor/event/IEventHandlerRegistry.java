/*
 * Declares a Service that adds colleagues to the workflow event mediator and removes them from it.
 */
package com.sysavio.workflow.monitor.event;

import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.service.Service;

public interface IEventHandlerRegistry extends Service {
	public void registerEventHandler(IColleague colleague);

	public void unregisterEventHandler(IColleague colleague);
}
