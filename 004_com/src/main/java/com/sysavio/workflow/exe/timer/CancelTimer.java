/*
 * jBPM action handler that looks up the registered timer service and deletes the timer belonging
 * to the executing token.
 */
package com.sysavio.workflow.exe.timer;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITimerService;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class CancelTimer implements ActionHandler {

	private static final long serialVersionUID = -2279989262196597583L;

	@Override
	public void execute(ExecutionContext context) throws Exception {
		ITimerService ts = ServiceRegistry.getDefault().lookup(ITimerService.class);
		ts.deleteTimer(context.getToken());
	}

}
