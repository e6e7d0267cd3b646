/*
 * Runs a resource's heartbeat on a schedule: subclasses supply the command, and start creates a
 * single-thread scheduler that runs it immediately and then every configured number of seconds,
 * while stop cancels it and shuts the scheduler down. The future field marks whether monitoring is
 * on, and all three public methods synchronize on the instance, so starting twice or stopping when
 * idle only logs a warning.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class AbstractHeartBeatStrategy extends AbstractBaseHeartBeatStrategy {
	
	protected ScheduledExecutorService service = null;

	protected ScheduledFuture future = null;

	private static final Logger logger = Logger.getLogger(AbstractHeartBeatStrategy.class);

	// in seconds
	private static final long DEFAULT_FREQUENCY = 60;

	@Override
	public synchronized void startHeartBeatMonitor() {
	
		Resource resource = this.getResource();
		String name = getResourceDisplayName();
	
		if(null != future){
			logger.warn("Attempting to start HeartBeat Monitoring for " +
					name + " when the heartbeats have already been started, ignoring command.");
			return;
		}
		
		//notes: a single thread is used for the heartbeats of this resource
		service = Executors.newSingleThreadScheduledExecutor();
		
		Runnable command = getHeartBeatCommand();
 		
		Long frequencyValue = resource.getHeartbeatFrequency();
		// A null heartbeat frequency on the resource falls back to 60 seconds; zero or negative
		// values are passed on, and scheduleAtFixedRate rejects a non-positive period with
		// IllegalArgumentException.
		long frequency = frequencyValue != null ? frequencyValue : DEFAULT_FREQUENCY;

		logger.debug("Starting Heartbeats for " + name + " with frequency: " + frequency + " seconds.");
		future = service.scheduleAtFixedRate(command, 0, frequency, TimeUnit.SECONDS);
	}
	
	@Override
	public synchronized void stopHeartBeatMonitor() {
		
		String name = getResourceDisplayName();

		if(null == future){
			logger.warn("Attempting to stop HeartBeat Monitoring for " +
					name + " when the heartbeats are not being sent, ignoring command.");
			return;
		}

		logger.debug("Stopping Heartbeats for " + name);

		// cancel(false) lets a beat already running finish rather than interrupting it; the result
		// is only logged.
		boolean result = future.cancel(false);

		//clear future & tell threadpoolexecutor to shutdown
		future = null;
		service.shutdown();
		service = null;
		
		logger.debug("Status of attempt to stop the HeartBeat Messages for " + name + ": " + result);
	}
	
	public synchronized boolean isMonitoringHeartBeats(){
		
		boolean status = (null != future);
		
		return status;
	}
	
	protected String getResourceDisplayName(){
		String display = "Resource[id=" + getResource().getId() + "]: " + getResource().getName();
		return display;
	}
	
	protected abstract Runnable getHeartBeatCommand();

}
