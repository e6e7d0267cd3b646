/*
 * Repeats the subclass's initialization attempt on a private single-thread scheduler until
 * stopInitializingResource is called. A non-null future means initialization is in progress.
 * Starting again while in progress, or stopping while idle, only logs a warning. A resource must
 * be set first, because the display name dereferences it.
 */
package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class AbstractInitializationStrategy extends AbstractBaseInitializationStrategy {

	protected ScheduledExecutorService service = null;
	protected ScheduledFuture future = null;
	
	private static final Logger logger = Logger.getLogger( AbstractInitializationStrategy.class );
	
	@Override
	public synchronized void initializeResource() {
		String name = getResourceDisplayName();
		
		if( future != null ){
			logger.warn( "Attempting to start Initialization for " + name + " when the initialization is already in progress, ignoring command." );
			return;
		}
		
		service = Executors.newSingleThreadScheduledExecutor();
		Runnable command = getInitializationCommand();
		
		// A delay of zero or below is raised to the minimum. For example, 0 or -5 both become 1
		// second between attempts.
		long delay = getInitializationRetryDelay();
		if( delay <= 0 ){
			delay = 1; //minimum value
		}
		
		logger.debug( "Initializing " + name + " with retry attempts sent every " + delay + " seconds." );
		// With a fixed delay, each wait starts only after the previous attempt ends, so a slow
		// send never causes attempts to queue up. The first attempt runs immediately.
		future = service.scheduleWithFixedDelay( command, 0, delay, TimeUnit.SECONDS ); 
	}

	@Override
	public synchronized void stopInitializingResource(){
		String name = getResourceDisplayName();
		
		if( future == null ){
			logger.warn( "Attempting to stop Resource Initialization for " + name + " which is not in progress, ignoring command." );
			return;
		}
		
		logger.debug( "Stopping Initialization for " + name );
		// cancel(false) lets a running attempt complete, then the executor is shut down. Both
		// fields are nulled so a later initializeResource can start afresh.
		boolean result = future.cancel(false);
		future = null;
		service.shutdown();
		service = null;
		
		logger.debug( "Status of attempt to stop the Initialization for " + name + ": " + result );
	}
	
	@Override
	public synchronized boolean isInitializing(){
		return (future != null);
	}
	
	protected String getResourceDisplayName(){
		String display = "Resource[id=" + getResource().getId() + "]: " + getResource().getName();
		return display;
	}
	
	protected abstract Runnable getInitializationCommand();
	
	protected abstract long getInitializationRetryDelay();
}
