/*
 * jBPM action handler that blocks the executing thread for a configurable number of seconds,
 * defaulting to fifteen.
 */
package com.sysavio.workflow.exe.timer;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class DelayAction implements ActionHandler {

	private static final long serialVersionUID = -4630191336045158834L;

	private String delay;

	private static final Long DEFAULT_DELAY = 1000 * 15L;

	public void setDelay(String delay) {
		this.delay = delay;
	}

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		Long interval = DEFAULT_DELAY;
		// A null or empty delay keeps the 15000 ms default; "4" becomes 4000 ms; a non-numeric
		// value throws NumberFormatException.
		if (delay != null && delay.length() > 0) {
			interval = Long.valueOf(delay) * 1000;
		}
		Thread.sleep(interval);
	}

}
