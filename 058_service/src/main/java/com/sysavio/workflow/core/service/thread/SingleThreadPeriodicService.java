package com.sysavio.workflow.core.service.thread;

import org.apache.log4j.Logger;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;

/**
 * Base class for services that periodically execute a task on a single thread,
 * only on the master node
 * 
 *
 */
public abstract class SingleThreadPeriodicService implements Service, Runnable {

    private static final Logger LOGGER = Logger.getLogger(SingleThreadPeriodicService.class);
    private static final long DEFAULT_DELAY = 0l;
    /**
     * 60 * 15 * 1000 = 900000 ms, i.e. 15 minutes.
     */
    private static final long DEFAULT_INTERVAL = (60 * 15 * 1000);

    private long delay = DEFAULT_DELAY;
    private long interval = DEFAULT_INTERVAL;
    private ISchedulerService schedulerService;
    private IClusterService clusterService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        getSchedulerService().start();
        // Every node schedules the task. Because run checks the master role on each tick, a node
        // that becomes master later starts executing without being rescheduled.
        getSchedulerService().schedule(this, this.delay, this.interval);
        // init runs after scheduling, so with the default zero delay the first run can start
        // before init finishes.
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // destroy runs before the scheduler is shut down, so a run in progress may overlap it.
        destroy();
        getSchedulerService().stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        try {
            if (getClusterService().isMaster()) {
                execute();
            }
        } catch (RuntimeException e) {
            // Keep the periodic task scheduled; the next tick runs again.
            LOGGER.warn("Periodic execution failed", e);
        }
    }

    /*********************
     * ABSTRACT
     ********************/

    /**
     * get scheduledThreadPool name
     * 
     * @return the thread name
     */
    public abstract String getThreadName();

    /**
     * Called when the service starts
     */
    protected abstract void init();

    /**
     * Called when the service stops
     */
    protected abstract void destroy();

    /**
     * starts the periodic execution, only called on the master node, do not execute infinite loop
     */
    protected abstract void execute();

    /**
     * @return the schedulerService
     */
    private ISchedulerService getSchedulerService() {
        // Created lazily, so getThreadName must already work when start is called. Injecting a
        // scheduler before start replaces it. One thread means runs never overlap.
        if (schedulerService == null) {
            // core default = 1, max pool default = 1
            schedulerService = new Scheduler<>(getThreadName(), 1, 1);
        }
        return schedulerService;
    }

    /**
     * @param schedulerService
     *            the schedulerService to set
     */
    protected void setSchedulerService(ISchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /**
     * @param interval
     *            the interval to set
     */
    public void setInterval(int interval) {
        // Delay and interval take effect only if set before start.
        this.interval = interval;
    }

    /**
     * @param delay
     *            the delay to set
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * @return the clusterService
     */
    protected IClusterService getClusterService() {
        if (clusterService == null) {
            // Looked up lazily, on the first call to run or to this getter.
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        return clusterService;
    }

    /**
     * @param clusterService
     *            the clusterService to set
     */
    protected void setClusterService(IClusterService clusterService) {
        this.clusterService = clusterService;
    }
}
