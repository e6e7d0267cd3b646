/*
 * Asks the timer service found in the default service registry to delete the timer held for the
 * token that runs this action.
 */
package com.sysavio.workflow.exe.timer;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.timer.ITimerService;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This handler deletes any timers waiting to notify the calling token.
 */
public class CancelTimer implements ActionHandler {
	private static final long serialVersionUID = -2279989262196597583L;

	/**
	 * If the registry lookup yields null, the call throws and the exception leaves execute.
	 */
	@Override
	public void execute(ExecutionContext context) throws Exception {
		((ITimerService)ServiceRegistry.getDefault().lookup(ITimerService.class)).deleteTimer(context.getToken());
	}
}
