/*
 * Wraps a jBPM Timer as a Callable<Void> so it can be submitted to an executor; call logs the
 * timer's token, runs Timer.execute and returns null, and getToken reads the token through the
 * timer.
 */
package com.sysavio.workflow.driver;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.scheduler.exe.Timer;

public class TokenTimer implements Callable<Void> {

    private Timer timer;
    
    private static final Logger logger = Logger.getLogger(TokenTimer.class);
    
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
    public Void call() {
        logger.debug(timer.getToken() + ", timer about to fire");
        timer.execute();
        return null;
    }
}
