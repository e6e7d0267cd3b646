/*
 * Pairs a workflow event with its token as a TokenCallable so it can be scheduled. Running it
 * hands the event to the local mediator asynchronously and returns null.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.internal.callable.TokenCallable;

import java.util.concurrent.Callable;

/**
 * Callable that dispatches an event for a process instance
 * token through the local DefaultMediator
 *
 */
class EventUnicast extends TokenCallable {

	/** UID */
	private static final long serialVersionUID = 1L;

	private WorkflowEvent event;

	EventUnicast(CustomToken token, WorkflowEvent event) {
		super(token);
		this.event = event;
	}

	@Override
	public CustomToken call() throws Exception {
		DefaultMediator.getInstance().sendAsync(event);
		return null;
	}

	@Override
	protected Callable<CustomToken> innerCallable(CustomToken token) {
		// call() is overridden without using this hook, so calling it throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

}
