/*
 * Supplies the delete step for a token: the inner callable deletes the token's process instance,
 * counts the token as deleted, then publishes a persist event for that process and returns the
 * same token.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.search.event.ProcessPersistEvent;

import java.util.concurrent.Callable;

/**
 * Deletes this token process.
 */


public class DeleteToken extends TokenCallable {
	private static final long serialVersionUID = 6746404723772741455L;

	public DeleteToken(CustomToken token) {
		super(token);
	}

	@Override
	protected Callable<CustomToken> innerCallable(final CustomToken token) {
		return new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				WorkflowProcess process = token.getProcessInstance();

				process.delete();
				// Counting follows delete(), so a delete that throws leaves call() before the
				// token is counted or any event is sent.
				counter().deleted(token);
				// Send event asynchronously
				DefaultMediator.getInstance().sendAsync(new ProcessPersistEvent(process, true)); 
				return token;
			}
		};
	}
}
