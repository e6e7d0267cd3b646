/*
 * Cancels one token through the TokenCallable wrapper, and counts it as cancelled either way.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;

import java.util.concurrent.Callable;

public class CancelToken extends TokenCallable {

	private static final long serialVersionUID = 6635843424947069900L;

	public CancelToken(final CustomToken token) {
		super(token);
	}

	@Override
	protected Callable<CustomToken> innerCallable(final CustomToken token) {
		return new Callable<CustomToken>() {

			@Override
			public CustomToken call() throws Exception {
				// A token flagged with an invalid cancel status only gets a stop-status resync
				// event instead of cancel.
				if (token.isInvalidCancelStatus()) {
					token.sendStopStatusResyncEvent();
				} else {
					token.cancel();
				}
				counter().cancelled(token);
				return token;
			}
		};
	}
}
