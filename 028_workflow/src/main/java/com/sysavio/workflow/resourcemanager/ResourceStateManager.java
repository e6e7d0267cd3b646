/*
 * Moves a resource's operational state through a small state machine: OFFLINE or HEARTBEAT_ERROR
 * to INITIALIZING, then to ONLINE, with side paths to INITIALIZATION_ERROR, HEARTBEAT_ERROR, ERROR
 * and OFFLINE. Each public method takes a ResourceContainer, changes the state of the entity it
 * holds, starts or stops the container's initialization and heartbeat strategies, and returns
 * whether the state changed. Strategy callbacks (handleInitializationSuccess,
 * handleHeartBeatSuccess and so on) feed back into initializeResource and completeInitialization.
 * Reaching ONLINE or OFFLINE publishes an event through the distributed event handler looked up by
 * service name.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.event.ResourceOfflineEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceOnlineEvent;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;

import org.apache.log4j.Logger;

/**
 * Manages lifecycles of {@link Resource resources}.  This includes operational state transitions
 * and logging.
 */
public final class ResourceStateManager	extends ResourceManagementService {

	private static final Logger LOGGER = Logger.getLogger (ResourceStateManager.class);

	/**
	 * Initializes the resource.
	 * 
	 * @return true if the operational state changed.
	 */
	public boolean initializeResource (ResourceContainer resourceContainer) {
		
		// Example: admin state OFFLINE but two users and operational state HEARTBEAT_ERROR still
		// qualifies, so the resource goes to INITIALIZING and true is returned.
		boolean stateChanged = false;
		Resource resource = resourceContainer.getEntity();
		ResourceState opState = resource.getOperationalState();
		ResourceState adminState = resource.getAdministrationState();
		
		/* The rules:
		 * if admin state is "online" or the resource has users,
		 *     and if operational state is "offline" or "heartbeat error",
		 *     then initialize resource.
		 */
		if ((ResourceState.ONLINE == adminState || resource.getUserCount() > 0)
			&& (ResourceState.OFFLINE == opState || ResourceState.HEARTBEAT_ERROR == opState)) {
			// Logging must come before setting the state, because logStateChange compares against
			// the current state and would print nothing afterwards.
			logStateChange(resource, ResourceState.INITIALIZING);
			resource.setOperationalState(ResourceState.INITIALIZING);
			stateChanged = true;
			// With a strategy, the resource stays INITIALIZING until the strategy reports back
			// through handleInitializationSuccess or handleInitializationFailure; without one it
			// goes straight to ONLINE.
			if (resourceContainer.getInitializationStrategy() != null) {
				resourceContainer.getInitializationStrategy().initializeResource();
			} else {
				completeInitialization(resourceContainer);
			}
		}
		return stateChanged;
	}

	//completes the initialization both without and with an initialization strategy
	
	private boolean completeInitialization(ResourceContainer resourceContainer) {
		
		boolean stateChanged = false;
		
		Resource resource = resourceContainer.getEntity();
		
		// Reached both from the success callback and from the no-strategy path of
		// initializeResource, where this check is false.
		if(resourceContainer.getInitializationStrategy() != null)	{
			resourceContainer.getInitializationStrategy().stopInitializingResource();
		}
		
		// Only INITIALIZING moves to ONLINE, so a success report that arrives after the resource
		// was taken offline or failed returns false and leaves its state alone.
		if(ResourceState.INITIALIZING == resource.getOperationalState())	{
			logStateChange(resource, ResourceState.ONLINE);
			resource.setOperationalState(ResourceState.ONLINE);
			stateChanged = true;
			// The heartbeat monitor starts only once ONLINE; handleHeartBeatFailure acts only from
			// that state.
			if(resourceContainer.getHeartBeatStrategy() != null) {
				resourceContainer.getHeartBeatStrategy().startHeartBeatMonitor();
			}
			getDistributedEventHandler().handleEvent(new ResourceOnlineEvent(resource.getId(), resource.getResourceType().getId()));
		}
		return stateChanged;
	}
	

	/**
	 * Takes the resource offline, if allowed.
	 * 
	 * @return true if the operational state changed.
	 */
	public boolean tryTakeResourceOffline(ResourceContainer resourceContainer) {
		
		boolean stateChanged = false;
		Resource resource = resourceContainer.getEntity();
		
		/* take offline if:
		 * 1. admin state is offline
		 * AND (we're not already offline)
		 * AND (we're not inactive)
		 * AND (we're not invalid)
		 * AND (usercount==0)
		 */
		if (ResourceState.OFFLINE == resource.getAdministrationState() 
			&& ResourceState.OFFLINE != resource.getOperationalState() 
			&& ResourceState.INACTIVE != resource.getOperationalState() 
			&& ResourceState.INVALID != resource.getOperationalState()
			&& resource.getUserCount() == 0) 
		{
			// Example: admin OFFLINE, operational ONLINE and zero users goes offline; the same
			// resource with one user stays ONLINE and false is returned.
			stateChanged = this.takeResourceOffline(resourceContainer);
		}	
		
		return stateChanged;
	}

	/**
	 * Takes the resource offline, unconditionally.
	 * 
	 * @return true if the operational state changed.
	 */
	private boolean takeResourceOffline(ResourceContainer resourceContainer) 
	{
		Resource resource = resourceContainer.getEntity();
		// Strategies are stopped only when active, so a resource that was never initialized or
		// monitored is simply marked OFFLINE.
		if( resourceContainer.getInitializationStrategy() != null 
				&& resourceContainer.getInitializationStrategy().isInitializing() ) {
			resourceContainer.getInitializationStrategy().stopInitializingResource();
		}
		
		if( resourceContainer.getHeartBeatStrategy() != null 
				 && resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats() )	{
			resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
		}
		
		logStateChange(resource, ResourceState.OFFLINE);
		resource.setOperationalState(ResourceState.OFFLINE);
		
		getDistributedEventHandler().handleEvent(new ResourceOfflineEvent(resource.getId(), resource.getResourceType().getId()));

		// Callers reach this only when the state is not already OFFLINE, so the change is real.
		return true;
	}


	public boolean handleInitializationSuccess(ResourceContainer resourceContainer) {
		
		boolean stateChanged = false;
		// A null container yields false with no state change; the other handlers and failResource
		// follow the same rule.
		if (resourceContainer != null) {
			stateChanged = completeInitialization(resourceContainer);
		}
		return stateChanged;
	}

	public boolean  handleInitializationFailure(ResourceContainer resourceContainer) {
		
		boolean stateChanged = false;
		
		if (resourceContainer != null) {
			
			// The initialization strategy is stopped even when the resource has already left
			// INITIALIZING.
			if(resourceContainer.getInitializationStrategy() != null) {
				resourceContainer.getInitializationStrategy().stopInitializingResource();
			}

			Resource resource = resourceContainer.getEntity();
			// Unlike reaching ONLINE or OFFLINE, this failure publishes no event and starts no
			// heartbeat monitor.
			if (ResourceState.INITIALIZING == resource.getOperationalState()) {
				logStateChange(resource, ResourceState.INITIALIZATION_ERROR);
				resource.setOperationalState(ResourceState.INITIALIZATION_ERROR);
				stateChanged = true;
			}
		}
		return stateChanged;
	}
	
	public boolean handleHeartBeatSuccess(ResourceContainer resourceContainer) {
		
		boolean stateChanged = false;

		if (resourceContainer != null) {		
			Resource resource = resourceContainer.getEntity();
			// Recovery re-runs initializeResource, which returns false and leaves HEARTBEAT_ERROR
			// if the admin state is OFFLINE and there are no users; the monitor has been stopped
			// either way.
			if (ResourceState.HEARTBEAT_ERROR == resource.getOperationalState()) {
				if(resourceContainer.getHeartBeatStrategy() != null 
						&& resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats())	{
					resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
				}
				
				stateChanged = initializeResource(resourceContainer);
			}
		}
		return stateChanged;
	}

	public boolean handleHeartBeatFailure(ResourceContainer resourceContainer) {
		
		boolean stateChanged = false;

		if (resourceContainer != null) {
			Resource resource = resourceContainer.getEntity();	
			// The heartbeat monitor is left running here, so a later heartbeat success can drive
			// the resource back through initialization.
			if (ResourceState.ONLINE == resource.getOperationalState()) {
				logStateChange(resource, ResourceState.HEARTBEAT_ERROR);
				resource.setOperationalState(ResourceState.HEARTBEAT_ERROR);
				stateChanged = true;
			}
		}
		return stateChanged;
	}

	/**
	 * Fails the specified resource.
	 * @param resourceContainer
	 * @return true if the operational state changed.
	 */
	public boolean failResource(ResourceContainer resourceContainer) {
		
		boolean stateChanged = false;
		if (resourceContainer != null) {
			Resource resource = resourceContainer.getEntity();
			
			// Any state other than OFFLINE becomes ERROR; strategies are not stopped and no event
			// is sent.
			if (resource.getOperationalState() != ResourceState.OFFLINE) {
				logStateChange(resource, ResourceState.ERROR);
				resource.setOperationalState(ResourceState.ERROR);
				stateChanged = true;
			}
		}
		return stateChanged;
	}
	
	private void logStateChange(Resource aResource, ResourceState aNewState)
	{
		if (aResource.getOperationalState() == aNewState) {
			return;
		}
		
		LOGGER.info("Resource " + aResource + ": " + aResource.getOperationalState().getStateName() + " -> " + aNewState.getStateName());
	} 
	
	private IEventHandler getDistributedEventHandler () {

		// Same registry name ResourceManager uses to route WorkflowEvents, so both reach one
		// handler.
		return (IEventHandler) getService ("ResourceManagementDistributedEventHandler");
	}	
}
