package com.sysavio.workflow.driver.timer;

import com.sysavio.workflow.core.service.Service;

import org.jbpm.graph.exe.Token;

/**
 * Timers are keyed by token, so deleteTimer takes the token rather than the timer.
 */
public interface ITimerService extends Service {
    
    /**
     * Adds the timer to the scheduler for execution.
     */
    void addTimer(TokenTimer timer);

    /**
     * Removes the timer from the scheduler if not executed.
     */
    void deleteTimer(Token token);

}
