/*
 * Wraps a jBPM Timer as a Callable so it can be submitted to an executor. Calling it executes the
 * timer with the JbpmContext current on the calling thread and returns null. getToken exposes the
 * timer's token.
 */
package com.sysavio.workflow.driver;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.JbpmContext;
import org.jbpm.job.Timer;

/**
 * Wrapper for Timer objects.
 *
 */
public class TokenTimer implements Callable<Void>
{
    private Timer timer;
    private static final Logger logger = Logger.getLogger(TokenTimer.class);
    
    public TokenTimer(Timer timer)
    {
        this.timer = timer;
    }
    
    public Timer getTimer()
    {
        return timer;
    }
    
    public Token getToken()
    {
        return timer.getToken();
    }
    
    /**
     * Fires the wrapped timer.
     */
    public Void call() throws Exception
    {
        logger.debug(timer.getToken() + ", timer about to fire");
        timer.execute(JbpmContext.getCurrentJbpmContext());
        return null;
    }
}
