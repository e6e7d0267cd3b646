package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.TokenTimer;

import org.jbpm.graph.exe.Token;

/**
 * Supplies timer services to the application.
 *
 */
public interface ITimerService extends Service
{
    /**
     * Adds a timer.
     * 
     * @param timer to add
     */
    void addTimer(TokenTimer timer);

    /**
     * Deletes the timer of the given token.
     *
     * @param timerToken the process token for which to remove the timer
     */
    void deleteTimer(Token timerToken);
}
