package com.sysavio.workflow.core.graph.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.exe.ExecutionContext;

/**
 *ActionHandler that resets the token's retry counter, except while the token is in a
 *NodeGroup, where the counter is only reset on the superstate-leave event.
 * 
 */
public class ResetRetryCounter implements ActionHandler
{
	 private static final Logger LOGGER = Logger.getLogger(ResetRetryCounter.class);
	private static final long serialVersionUID = 6878134058247028307L;
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		CustomToken token = (CustomToken) executionContext.getToken();
		final Event event = executionContext.getEvent();
		// Outside a NodeGroup every event resets the counter. Inside one, only superstate-leave
		// does; a null event counts as not leaving, so the counter is kept.
		if(token.getCurrentNode() instanceof NodeGroup && !(event != null && "superstate-leave".equals(event.getEventType()))) {
			return;
		}
		token.resetRetryCount();
		LOGGER.debug(token + " retry counter reset " + token.getRetryCount());
	}
}
