package com.sysavio.workflow.driver.timer;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

public class TimerManager implements ITimerService {

    private ISchedulerService<Void> scheduler;
    private Map<Token, Future<Void>> futures;
    
    private final static String SERVICE_NAME = "token-timers";
    private static final Logger LOGGER = Logger.getLogger(TimerManager.class);

    @SuppressWarnings("unchecked")
    public TimerManager() {
        this.scheduler = (ISchedulerService<Void>) new Scheduler(
                SERVICE_NAME, 1, 1);
        futures = new ConcurrentHashMap<Token, Future<Void>>();
    }
    
    @Override
    public void addTimer(TokenTimer timer) {
    	// The delay is negative when the due date has already passed.
    	long delay = timer.getTimer().getDueDate().getTime() - System.currentTimeMillis();
        Future<Void> future = scheduler.schedule(timer, delay);
        // One entry per token: a second timer for the same token replaces the stored future, so
        // deleteTimer cancels only the latest.
        futures.put(timer.getToken(), future);
        LOGGER.info(timer.getToken() + " added timer, total " + scheduler.count());
    }

    @Override
    public void deleteTimer(Token token) {
        Future<Void> future = futures.get(token);
        if (future != null) {
            // cancel(true) also interrupts the timer if it is already running.
            future.cancel(true);
            futures.remove(token);
            scheduler.purge();
        }
        LOGGER.info(token + " deleted timer, total " + scheduler.count());
    }

    @Override
    public void start() {
        scheduler.start();
    }
    
    @Override
    public void stop() {
        // The futures are dropped here; pending timers are left to scheduler.stop().
        futures.clear();
        scheduler.stop();
    }
    
    public String getServiceName() {
        return SERVICE_NAME;
    }

}
