package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs the initialization command repeatedly on a dedicated thread until stopped. Every method is
 * synchronized, and a non-null future is the only marker that initialization is in progress.
 */
public abstract class AbstractInitializationStrategy extends AbstractBaseInitializationStrategy {
	
	protected ScheduledExecutorService service = null;
	protected ScheduledFuture<?> future = null;

	private static final Logger LOGGER = Logger.getLogger(AbstractInitializationStrategy.class);
	
	@Override
	public synchronized void initializeResource(){
	    String name = getResourceDisplayName();
	    
	    // A second start while running is ignored, so at most one executor exists per strategy.
	    if(future != null){
	    	LOGGER.debug("Attempting to start Initialization for "+ name + " when the initialization is already in progress, ignoring command.");
	    	return;
	    }
	    service = Executors.newSingleThreadScheduledExecutor(
		    		new ThreadFactory() {
			          public Thread newThread(Runnable r) {
			            Thread t = Executors.defaultThreadFactory().newThread(r);
			            t.setName("init-"+ getResource().getName());
			            return t;
			          }
			     });
		Runnable command = getInitializationCommand();			
		long delay = getInitializationRetryDelay();
		// scheduleWithFixedDelay rejects a delay of zero or less with IllegalArgumentException, so
		// such values become 1 second.
		if(delay <= 0)
			delay = 1;
		
		LOGGER.debug("Initializing " + name + " with retry attempts sent every " + delay + " seconds.");
		// The first attempt runs immediately. Each later attempt starts delay seconds after the
		// previous one ends, so attempts never overlap.
		future = service.scheduleWithFixedDelay(command, 0, delay, TimeUnit.SECONDS);
	}
	
	@Override
	public synchronized void stopInitializingResource(){
		String name = getResourceDisplayName();
	    
	    if(future == null){
	    	LOGGER.debug("Attempting to stop Resource Initialization for "+ name + " which is not in progress, ignoring command.");
	    	return;
	    }
		LOGGER.debug("Stopping Initialization for "+ name);
		// cancel(false) lets an attempt already running finish. Stopping does not wait for it.
		boolean result = future.cancel(false);
		future = null;
		// Shutting down lets the single thread exit. A later start builds a new executor and a new
		// command.
		service.shutdown();
		service = null;
		LOGGER.debug("Status of attempt to stop the Initialization for " + name + ": "+ result);
	}
	
	@Override
	public synchronized boolean isInitializing(){
		return future != null;
	}
	
	/**
	 * Helper method to generate a display name
	 * @return
	 */
	protected String getResourceDisplayName(){
		String display = "Resource[id="+ getResource().getId() +"]: " + getResource().getName();
		return display;
	}
	
	
	/**
	 * Retrieve a the Runnable that is to be used to perform the initialization  
	 * it is the responsibility of sub-classes to execute the {@link #fireInitializationSuccessEvent} 
	 * or {@link #fireInitializationFailureEvent} methods when the initializing is complete
	 * @return
	 */
	protected abstract Runnable getInitializationCommand();
	
	/**
	 * Return the amount of time in seconds to wait between initialization retry attempts
	 * @return
	 */
	protected abstract long getInitializationRetryDelay();
	
}
