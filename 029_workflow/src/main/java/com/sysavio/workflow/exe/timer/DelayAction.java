package com.sysavio.workflow.exe.timer;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This action handler stalls workflow execution for a variable amount of time.
 * The delay is given in seconds; without one, it waits 15 seconds.
 */
public class DelayAction implements ActionHandler {
    private static final long serialVersionUID = -4630191336045158834L;
    private String delay;
    /**
     * In milliseconds, so 15000 is the 15-second default.
     */
    private static final Long DEFAULT_DELAY = 15000L;
    
    public void setDelay(String value) {
        delay = value;
    }
    
    public void execute(ExecutionContext executionContext) throws Exception {
        Long interval = DEFAULT_DELAY;
        if (delay != null && delay.length() > 0) {
            // The delay is in seconds, so "30" gives 30000 ms. A non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            interval = Long.valueOf(delay) * 1000;
        }
        Thread.sleep(interval);
    }
}
