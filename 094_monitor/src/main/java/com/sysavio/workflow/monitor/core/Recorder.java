package com.sysavio.workflow.monitor.core;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.thread.ISchedulerService;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for recorders providing infrastructure to run the task of recording observers data in defined period
 as well as managing relationships between the recorder and the observers
 * 
 */
public abstract class Recorder implements IRecorder
{
    protected final ISchedulerService<Void> pool;
    protected final String name;
    protected final long period;

    protected Set<IObserver> observers;

    /**
     * Uses the same unit as the millisecond periods FileSystemRecorder passes to the same schedule
     * call, so 10000 is 10 seconds.
     */
    private static final long PERIOD = 10000;
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(Recorder.class));

    /**
     * Constructor of default period
     * @param scheduler scheduled service which runs the {@link #record()} method
     * @param name the name of this recorder for identification purpose
     */
    public Recorder(ISchedulerService<Void> scheduler, String name)
    {
        this(scheduler, name, PERIOD);
    }

    /**
     * Constructor
     * @param scheduler scheduled service which runs the {@link #record()} method
     * @param name the name of this recorder for identification purpose
     * @param period the period for the recording
     */
    public Recorder(ISchedulerService<Void> scheduler, String name, long period)
    {
        this.pool = scheduler;
        this.name = name;
        this.period = period;

        observers = new CopyOnWriteArraySet<IObserver>();
    }

    public ISchedulerService<Void> getScheduler()
    {
        return pool;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addObserver(final IObserver observer)
    {
        observers.add(observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObserver(IObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<IObserver> getObservers()
    {
        // Returns the live set, not a copy, so callers who change it change what record() visits.
        return observers;
    }

    public void start()
    {
        // The pool is started before the task is scheduled on it.
        pool.start();
        pool.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                    // Catching Throwable keeps one failing record() from escaping the task. Every
                    // failure is only logged as a warning.
                    try
                    {
                        record();

                    }
                    catch (Throwable t)
                    {
                        LOGGER.warn("error", t);
                    }
            }
        }, 0, period);
    }

    public void stop()
    {
    	// Observers are dropped before the pool stops, so a later start() records nothing until
    	// observers are added again.
    	observers.clear();
        pool.stop();
    }

	public String getServiceName()
	{
		return name;
	}
}
