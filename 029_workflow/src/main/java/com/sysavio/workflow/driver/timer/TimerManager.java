/*
 * Schedules token timers on a scheduler and records each returned future under its token, so
 * deleteTimer can cancel every timer of that token; start and stop delegate to the scheduler.
 */
package com.sysavio.workflow.driver.timer;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

public class TimerManager implements ITimerService {

    private ISchedulerService<Void> scheduler;
    private Map<Token, List<Future<Void>>> futures;
    
    private final static String SERVICE_NAME = "token-timers";
    private static final Logger LOGGER = Logger.getLogger(TimerManager.class);

    @SuppressWarnings("unchecked")
    public TimerManager() {
        this.scheduler = (ISchedulerService<Void>) new Scheduler(
                SERVICE_NAME, 1, 1);
        futures = new ConcurrentHashMap<Token, List<Future<Void>>>();
    }
    
    @Override
    public void addTimer(TokenTimer timer) {
    	// The delay is the due date minus the current time, e.g. a due date 30000 ms ahead gives a
    	// 30000 ms delay.
    	long delay = timer.getTimer().getDueDate().getTime() - System.currentTimeMillis();
        Future<Void> future = scheduler.schedule(timer, delay);
        // A token can have several timers; deleteTimer cancels all of them.
        futures.computeIfAbsent(timer.getToken(), token -> new CopyOnWriteArrayList<Future<Void>>()).add(future);
        LOGGER.info(timer.getToken() + " added timer, total " + scheduler.count());
    }

    @Override
    public void deleteTimer(Token token) {
        // Removing the entry before cancelling means a later addTimer for the same token starts a
        // new list; cancel(true) also interrupts a timer that is already running.
        List<Future<Void>> tokenFutures = futures.remove(token);
        if (tokenFutures != null) {
            for (Future<Void> future : tokenFutures) {
                future.cancel(true);
            }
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
        // Only the bookkeeping is cleared here; pending futures are left to the scheduler's own
        // stop.
        futures.clear();
        scheduler.stop();
    }
    
    public String getServiceName() {
        return SERVICE_NAME;
    }

}
