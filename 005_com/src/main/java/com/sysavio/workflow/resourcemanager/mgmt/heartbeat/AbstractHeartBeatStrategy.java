package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Base class for heart beat strategies that run a heart beat command periodically.
 * 
 *  Each Resource has a Heart Beat Thread (a single-thread scheduled executor). The frequency of the heart beats is taken
 *  from the resource, in seconds.
 */
public abstract class AbstractHeartBeatStrategy extends AbstractBaseHeartBeatStrategy {
        
    /**
     * Provides an executor for the heart beat task
     */
    protected ScheduledExecutorService service = null;
    
    /**
     * If instantiated successfully, this is the handle to the scheduled heartBeatTask
     */
    protected ScheduledFuture future = null;
    
    private static final Logger logger = Logger.getLogger(AbstractHeartBeatStrategy.class);
    private static final long DEFAULT_FREQUENCY = 60;
    
    /**
     * A non-null future marks monitoring as running, so a second start is logged and ignored.
     */
    @Override
    public synchronized void startHeartBeatMonitor() {
        final Resource resource = getResource();
        String name = getResourceDisplayName();
        
        // Check for error conditions
        if (future != null) {
            logger.warn(new StringBuilder()
                .append("Attempting to start HeartBeat Monitoring for ").append(name)
                .append(" when the heartbeats have already been started, ignoring command.")
                .toString());
            return; 
        }
        
        // First, prepare the schedule task and executor.
        service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName(new StringBuilder()
                    .append("heartbeat-").append(resource.getName()).toString()
                );
                return t;
            }
        });

        Runnable command = getHeartBeatCommand();
        
        // Get the frequency of the heartbeats
        long frequency = DEFAULT_FREQUENCY;
        // The frequency is in seconds, and null falls back to 60. scheduleAtFixedRate rejects a
        // period of zero or less with IllegalArgumentException.
        Long frequencyValue = resource.getHeartbeatFrequency();
        if (frequencyValue != null) {
        	frequency = frequencyValue.longValue();
        }
        
        logger.debug(new StringBuilder()
            .append("Starting Heartbeats for ").append(name)
            .append(" with frequency: ").append(frequency).append(" seconds.")
            .toString());
        
        // Finally, schedule it to run.
        future = service.scheduleAtFixedRate(command, 0, frequency, TimeUnit.SECONDS);
    }
    
    
    /**
     * Both future and service are cleared, so start can be called again after stop. shutdown lets
     * a beat already in progress finish.
     */
    @Override
    public synchronized void stopHeartBeatMonitor() {
        String name = getResourceDisplayName();
        
        // Check for error conditions
        if (future == null) {
            logger.warn(new StringBuilder()
                .append("Attempting to stop HeartBeat Monitoring for ").append(name)
                .append(" when the heartbeats are not being sent, ignoring command.")
                .toString());
            return; 
        }
        
        logger.debug(new StringBuilder().append("Stopping Heartbeats for ").append(name).toString());
        
        // We dont want to interrupt if we are in the middle of sending a heartbeat. 
        // When the task is stopped, the scheduled task is cleared
        boolean result = future.cancel(false);
        future = null;
        
        service.shutdown();
        service = null;
        
        logger.debug(new StringBuilder()
            .append("Status of attempt to stop the HeartBeat Messages for ").append(name)
            .append(": ").append(result)
            .toString());
    }
    
    /**
     * True from a successful start until the next stop.
     */
    @Override
    public synchronized boolean isMonitoringHeartBeats() {
        if (future != null) return true;
        return false;
    }

    /**
     * Example output: "Resource[id=7]: encoder".
     */
    protected String getResourceDisplayName() {
        String display = new StringBuilder()
            .append("Resource[id=").append(getResource().getId()).append("]: ")
            .append(getResource().getName())
            .toString();
        return display;
    }
    
    /**
     * Retrieve the command to be executed in the heart beat thread
     * 
     * @return {@link Runnable}
     */
    protected abstract Runnable getHeartBeatCommand();
}
