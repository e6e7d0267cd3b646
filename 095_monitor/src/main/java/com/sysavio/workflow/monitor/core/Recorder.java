/*
 * Base for recorders that run record on a scheduler pool at a fixed period, 10 * 1000 by default,
 * over a set of observers that callers add and remove. start launches the pool and the repeating
 * task; stop empties the observer set and stops the pool.
 */
package com.sysavio.workflow.monitor.core;

import com.sysavio.workflow.core.service.thread.ISchedulerService;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Base class for recorders.</p>
 * <p>This class is a scheduler service. By default the recorder executes every 10s</p>
 */
public abstract  class Recorder implements IRecorder {

    protected final ISchedulerService<Void> pool;
    protected final String name;
    protected final long period;
    protected Set<IObserver> observers;
    private static final long PERIOD = 10 * 1000;
    
    public Recorder(ISchedulerService<Void> pool, String name) {
        this(pool, name, PERIOD);
    }
    
    public Recorder(ISchedulerService<Void> pool, String name, long period) {
        super();
        this.pool = pool;
        this.name = name;
        this.period = period;
        // Held in a thread-safe set, so adding an observer equal to one already present keeps only one.
        this.observers = new CopyOnWriteArraySet<>();
    } 

    
    public ISchedulerService<Void> getScheduler(){
        return this.pool;
    }
    
    @Override
    public void addObserver(IObserver observer) {
       this.observers.add(observer);
    }


    @Override
    public void removeObserver(IObserver observer) {
        this.observers.remove(observer);
    }


    @Override
    public Set<IObserver> getObservers() {
        // Returns the live set, so changes made through it change what record iterates.
        return this.observers;
    }

    public void start() {
        this.pool.start();
        this.pool.schedule(new Runnable() {    
            @Override
            public void run() {
                try {
                    record();
                } catch (Throwable t) {
                    Logger.getLogger(Recorder.class).warn("error", t);
                }                
            }
        }, 0, this.period);
    }
    

    public void stop() {
         // After stop the recorder holds no observers, so they must be added again before a later
         // start records anything.
         this.observers.clear();         
         this.pool.stop();                  
    }


    public String getServiceName() {
        return this.name;
    }
}
