package com.sysavio.workflow.monitor.event;

import com.sysavio.workflow.core.service.Service;

/**
 * Workflow event handler registry service. <br><br>
 * 
 * See {@link EventHandlerRegistry} for more information.
 */
public interface IEventHandlerRegistry extends Service {

}
