/*
 * Sends heartbeats by running the subclass's command on a private single-thread scheduler at a
 * fixed rate, until it is stopped. A non-null future means monitoring is active. Start and stop
 * both run under the object's lock, and a start while active or a stop while idle only logs a
 * warning. A resource must be set before either call, because the display name reads its id and
 * name.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class AbstractHeartBeatStrategy extends AbstractBaseHeartBeatStrategy  {

	protected ScheduledExecutorService service = null;
	protected ScheduledFuture future = null;
	
	private static final Logger logger = Logger.getLogger( AbstractHeartBeatStrategy.class );
	private static final long DEFAULT_FREQUENCY = 60;  //seconds
	
	@Override
	public synchronized void startHeartBeatMonitor() {
		Resource resource = getResource();
		String name = getResourceDisplayName();
		
		if( future != null ){
			logger.warn( "Attempting to start HeartBeat Monitoring for " + name + " when the heartbeats have already been started, ignoring command." );
			return;
		}
		
		service = Executors.newSingleThreadScheduledExecutor();
		Runnable command = getHeartBeatCommand();
		
		// The period in seconds comes from the resource, with 60 when it is null. For example, a
		// value of 15 runs the command at 0, 15, 30… seconds, and the first run happens at once
		// because the initial delay is 0.
		Long frequencyValue = resource.getHeartbeatFrequency();
		long frequency = DEFAULT_FREQUENCY;
		if( frequencyValue != null ){
			frequency = frequencyValue.longValue();
		}
		
		logger.debug( "Starting Heartbeats for " + name + " with frequency: " + frequency + " seconds." );
		// At a fixed rate on one thread, runs never overlap. A run that takes longer than the
		// period pushes the next one to start as soon as it ends.
		future = service.scheduleAtFixedRate( command, 0, frequency, TimeUnit.SECONDS );
	}

	@Override
	public synchronized void stopHeartBeatMonitor() {
		String name = getResourceDisplayName();
		
		if( future == null ){
			logger.warn( "Attempting to stop HeartBeat Monitoring for " + name + " when the heartbeats are not being sent, ignoring command." );
			return;
		}
		
		logger.debug( "Stopping Heartbeats for " + name );
		// cancel(false) lets a heartbeat already running finish, and shutdown then ends the
		// thread. Both fields are cleared, so the next start builds a new executor and
		// isMonitoringHeartBeats reports false.
		boolean result = future.cancel(false);
		future = null;
		service.shutdown();
		service = null;
		
		logger.debug( "Status of attempt to stop the HeartBeat Messages for " + name + ": " + result );
	}

	@Override
	public synchronized boolean isMonitoringHeartBeats() {
		return (future != null);
	}

	protected String getResourceDisplayName(){
		String display = "Resource[id=" + getResource().getId() + "]: " + getResource().getName();
		return display;
	}
	
	protected abstract Runnable getHeartBeatCommand();
	
}
