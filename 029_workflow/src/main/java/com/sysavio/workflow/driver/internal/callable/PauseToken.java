/*
 * Supplies the pause step: the inner callable suspends the token, counts it as paused and returns
 * it.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;

import java.util.concurrent.Callable;

/**
 * Implements pause operation.
 */


public class PauseToken extends TokenCallable {
	private static final long serialVersionUID = 812213824690597964L;

	public PauseToken(CustomToken token) {
		super(token);
	}

	@Override
	protected Callable<CustomToken> innerCallable(final CustomToken token) {
		return new Callable<CustomToken>() {
			@Override
			public CustomToken call() throws Exception {
				token.suspend();
				// Reached only if suspend() returns without throwing.
				counter().paused(token);
				return token;
			}
		};
	}
}
