/*
 * Signals a parent token once a child process reports back. It works on the held token directly,
 * instead of reloading it and scheduling work as the base class call does. The token is signalled
 * only when it has a sub process instance. Otherwise, and also when the signal throws, the method
 * logs and returns the same token.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class SignalSuperProcessToken extends TokenCallable implements
		DistributedLocalCallable<CustomToken> {

	private static final Logger LOGGER = Logger.getLogger(SignalSuperProcessToken.class);

	/**
	 * Kept in full alongside the ids stored by the superclass, since call works on this instance
	 * directly.
	 */
	private CustomToken token;

	private WorkflowProcess subProcess;

	private static final long serialVersionUID = 3251238469812711918L;

	public SignalSuperProcessToken(CustomToken token, WorkflowProcess subProcess) {
		super(token);
		this.token=token;
		this.subProcess= subProcess;
	}

	@Override
	public CustomToken call() throws Exception {
		LOGGER.debug("Get Signaled by subprocess, super process token is "+token.toString());
		if(!isSuperProcessToken(token)) {
			LOGGER.warn("Token<" + token + "> does not have child : " + subProcess);
			return token;
		}
		try {
			LOGGER.info("Completed: notify parent process : " + token + " from child " + subProcess);
			token.signal2();
			LOGGER.info("Completed: notified parent process : " + token + " from child  " + subProcess);
		} catch (Throwable t) {
			LOGGER.error("Failed to notify parent process : " + token + " from child " + subProcess,t);		
		}
		return token;
	}

	@Override
	protected Callable<CustomToken> innerCallable(CustomToken token) {
		throw new UnsupportedOperationException();
	}
	private boolean isSuperProcessToken(CustomToken token) {
		WorkflowProcess process= token.getSubProcessInstance();
		return (process!=null);

	}
}
