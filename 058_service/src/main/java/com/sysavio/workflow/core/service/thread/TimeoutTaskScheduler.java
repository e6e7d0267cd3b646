/*
 * Runs each task on a second thread pool while a thread of the inherited scheduler waits for it
 * with a time limit. When the limit passes, the failure is logged, the task is cancelled with
 * interruption and a TimeoutException is thrown, which the returned future reports as the cause of
 * an ExecutionException.
 */
package com.sysavio.workflow.core.service.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Scheduler with a timeout execute
 *
 */
public class TimeoutTaskScheduler<T> extends Scheduler<T> {

    private ScheduledThreadPoolExecutor timeoutExecutor;

    private static final Logger LOGGER = Logger.getLogger(TimeoutTaskScheduler.class);

    public TimeoutTaskScheduler(String name) {
        this(name, 1, 1);
    }

    public TimeoutTaskScheduler(String name, int coreSize, int max) {
        super(name, coreSize, max);
        // The timeout pool copies the scheduler's sizes but uses the default thread factory, not
        // the naming one.
        timeoutExecutor = new ScheduledThreadPoolExecutor(coreSize);
        timeoutExecutor.setMaximumPoolSize(max);
    }

    @Override
    public void stop() {
        super.stop();
        // The outer pool is shut first, interrupting threads still waiting on timeout futures,
        // before the task pool is shut.
        timeoutExecutor.shutdownNow();
    }

    public Future<T> execute(Callable<T> task, String taskName, long taskExecutionTimeoutMS) {

        return schedule(() -> {
            Future<T> future = timeoutExecutor.submit(() -> {
                return task.call();
            });

            try {
                return future.get(taskExecutionTimeoutMS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                String message = "Fail to execute the task : " + taskName + " in " + taskExecutionTimeoutMS + " ms";
                LOGGER.error(message, e);
                // Passing true interrupts the task thread if it is already running.
                future.cancel(true);
                throw new TimeoutException(message);
            }
        });
    }

    public Future<T> execute(Callable<T> task, String taskName, long delayMS, long taskExecutionTimeoutMS) {

        return schedule(() -> {
            Future<T> future = timeoutExecutor.schedule(task, delayMS, TimeUnit.MILLISECONDS);

            // For example, delayMS 2000 and taskExecutionTimeoutMS 500 give a 2500 ms wait, while
            // a negative delay runs the task at once and adds nothing.
            try {
                // The wait is counted from this point, so delayMS is added to the execution timeout.
                return future.get(Math.max(0, delayMS) + taskExecutionTimeoutMS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                String message = "Fail to execute the task : " + taskName + " in " + taskExecutionTimeoutMS + " ms";
                LOGGER.error(message, e);
                future.cancel(true);
                throw new TimeoutException(message);
            }
        });
    }

}
