/*
 * A token-keyed callable that, when run, hands its stored workflow event to the default mediator
 * for asynchronous delivery and returns null instead of a token.
 */
package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.internal.callable.TokenCallable;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class EventMulticast extends TokenCallable {
	private static final Logger LOGGER = Logger.getLogger(EventMulticast.class);
	private static final long serialVersionUID = -1921158278401055727L;
	private WorkflowEvent event;
	
	/**
	 * Fills the pid, tokenId and key fields inherited from TokenCallable. The key is what getKey
	 * reports.
	 */
	public EventMulticast(long id, long tokenId, Serializable key, WorkflowEvent event) {
		this.pid = id;
		this.tokenId=tokenId;
		this.event=event;
		this.key=key;
	}

	@Override
	public CustomToken call() throws Exception {
		LOGGER.debug("[" + pid + ":" + tokenId + "], executing event for key " + key );
		DefaultMediator.getInstance().sendAsync(this.event);
		return null;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	protected Callable<CustomToken> innerCallable(CustomToken token) {
		// Always throws, because call is overridden here and works on the event rather than on a
		// token.
		throw new UnsupportedOperationException();
	}


}
