/*
 * Wraps a ScheduledThreadPoolExecutor whose pool sizes come either from constructor arguments or
 * from a scheduler resource bundle in this package, with every delay and period in milliseconds.
 * Worker threads are created through an inner factory that names them after the scheduler and
 * applies its daemon flag; start prestarts one core thread and stop shuts the pool down for good.
 */
package com.sysavio.workflow.core.service.thread;

import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Scheduler<T> implements ISchedulerExecutor<T> {
    private int size;
    private int max;
    private String name;
    private ScheduledThreadPoolExecutor executor;
    private boolean daemonMode;
    
    public Scheduler(String name) {
        daemonMode = false;
        this.name = name;
        // Reads scheduler.pool.size and scheduler.pool.max from the bundle; a missing bundle or
        // key throws MissingResourceException, and a non-numeric value throws
        // NumberFormatException.
        ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".scheduler");
        size = Integer.parseInt(bundle.getString("scheduler.pool.size"));
        max = Integer.parseInt(bundle.getString("scheduler.pool.max"));
        executor = new ScheduledThreadPoolExecutor(size);
        executor.setMaximumPoolSize(max);
        // Setting the factory right after construction still covers every worker, because the
        // executor creates no threads until start or the first task.
        executor.setThreadFactory(new NamedThreadFactory());
    }

    public Scheduler(String name, int size, int max) {
        daemonMode = false;
        this.name = name;
        this.size = size;
        this.max = max;
        executor = new ScheduledThreadPoolExecutor(size);
        executor.setMaximumPoolSize(max);
        executor.setThreadFactory(new NamedThreadFactory());
    }
    
    public Scheduler(String name, int size, int max, boolean daemonMode) {
        this.daemonMode = daemonMode;
        this.name = name;
        this.size = size;
        this.max = max;
        executor = new ScheduledThreadPoolExecutor(size);
        executor.setMaximumPoolSize(max);
        executor.setThreadFactory(new NamedThreadFactory());
    }

    @Override
    public Future<?> schedule(Runnable runnable, long delay, long period) {
        // Runs the task every period milliseconds after the initial delay; the executor rejects a
        // period of zero or less with IllegalArgumentException.
        return executor.scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS);
    }
    
    @Override
    public Future<?> schedule(Runnable runnable) {
        return executor.schedule(runnable, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public Future<T> schedule(Callable<T> callable, long offset) {
        return executor.schedule(callable, offset, TimeUnit.MILLISECONDS);
    }
    
    @Override
    public Future<T> schedule(Callable<T> callable) {
        return schedule(callable, 0);
    }
    
    @Override
    public int count()
    {
        // Counts queued tasks, including pending delayed ones and periodic tasks waiting for their
        // next run, but not tasks currently executing.
        return executor.getQueue().size();
    }
    
    @Override
    public void purge()
    {
        // Removes cancelled tasks from the queue so count stops including them.
        executor.purge();
    }

    @Override
    public void start() {
        executor.prestartCoreThread();
    }

    @Override
    public void stop() {
        // Interrupts running tasks and drops queued ones; the executor cannot be restarted
        // afterwards.
        executor.shutdownNow();
    }

    @Override
    public String getServiceName() {
        return name;
    }

    /**
     * @return the executor
     */
    protected ScheduledExecutorService getExecutor() {
        return executor;
    }
    
    private class NamedThreadFactory implements ThreadFactory
    {
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = defaultFactory.newThread(r);
            // Numbering starts at 1 for each scheduler, so one named "jobs" yields "jobs-1",
            // "jobs-2" and so on; daemonMode is read as each thread is created.
            thread.setName(name + "-" + threadNumber.getAndIncrement());
            thread.setDaemon(daemonMode);
            return thread;
        }
        
    }
}
