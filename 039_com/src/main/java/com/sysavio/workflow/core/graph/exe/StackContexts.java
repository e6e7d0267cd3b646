package com.sysavio.workflow.core.graph.exe;

import com.sysavio.workflow.core.CustomToken;

import org.jbpm.graph.def.ActionHandler;

/**
 * ActionHandler that pushes the current execution context onto the
 * token, giving tokens access to the variables in context at the time
 * of the current execution.
 *
 */
public class StackContexts implements ActionHandler
{
	private static final long serialVersionUID = 4328871663879151551L;

	@Override
	public void execute(org.jbpm.graph.exe.ExecutionContext context) throws Exception 
	{
		// Class.cast fails with ClassCastException for tokens that are not CustomToken. Each run
		// pushes one more context onto the token.
		CustomToken token = CustomToken.class.cast(context.getToken());
		token.pushContext(context);
	}
}
