/*
 * Wraps a jBPM timer as a Callable so a scheduler can fire it; getToken lets callers group timers
 * by token.
 */
package com.sysavio.workflow.driver.timer;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.job.Timer;

public class TokenTimer implements Callable<Void> {

	private Timer timer;
	
	private final static Logger LOGGER = Logger.getLogger(TokenTimer.class);

	public TokenTimer(Timer timer) {
		this.timer = timer;
	}

	public Timer getTimer() {
		return timer;
	}
	
	public Token getToken() {
		return timer.getToken();
	}
	
	@Override
	public Void call() throws Exception {
		LOGGER.debug(timer.getToken() + ", timer about to fire");
		// The timer runs with a null argument, and the call returns null as Callable<Void>
		// requires.
		timer.execute(null);
		return null;
	}

}
