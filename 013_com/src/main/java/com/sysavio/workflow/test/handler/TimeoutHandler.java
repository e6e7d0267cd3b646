/*
 * jBPM action handler that blocks the executing thread for a delay in milliseconds, defaulting to
 * 30000 and overridable by a timeout property and then a process variable.
 */
package com.sysavio.workflow.test.handler;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class TimeoutHandler implements ActionHandler {

    private static final long serialVersionUID = 3507114389998424299L;

    private static final long DEFAULT_TIMEOUT = 30000L;

    private String timeout;

    public void setTimeout(String timeout) {
	this.timeout = timeout;
    }

    public void execute(ExecutionContext executionContext) throws Exception {
	long t = DEFAULT_TIMEOUT;
	try {
	    t = Long.valueOf(timeout);
	} catch (Exception e) {
	    // missing or unparsable setting: keep the default
	}
	// The process variable wins over the property: a property of "5000" and a variable of Integer
	// 200 give a 200 ms sleep, and other variable types are ignored.
	try {
	    Object obj = executionContext.getVariable("timeout");
	    if (obj != null) {
		if (obj instanceof String) {
		    t = Long.valueOf((String) obj);
		} else if (obj instanceof Integer) {
		    t = ((Integer) obj).longValue();
		}
	    }
	} catch (Exception e) {
	    // unparsable process variable: keep the previous value
	}
	Thread.sleep(t);
    }
}
