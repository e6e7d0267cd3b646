package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import org.apache.log4j.Logger;

/**
 * The ResourceStateManager is responsible for moving Resources between their operational states
 * (initializing, online, offline, heartbeat error, etc.).
 * 
 */
final class ResourceStateManager {

	private static final Logger logger = Logger.getLogger(ResourceStateManager.class);


	/**
	 * Construct an instance of the ResourceStateManager with the given context.
	 *  
	 * @param context - the ResourceManagerContext to use to maintain a link to the other components that
	 * make up the ResourceManager. 
	 */
	ResourceStateManager (ResourceManagerContext context) {

		this.context = context;
	}

	/**
	 * Attempt to bring a Resource online. 
	 * The Resource's ResourceState must be OFFLINE or HEARTBEAT_ERROR, in order for the Resource
	 * to be brought online.
	 * <br/><br/>
	 * 
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource to 
	 * 	attempt to bring online and it's {@link IResourceInitializationStrategy} and associated
	 * {@link IResourceHeartBeatStrategy} (if the Resource implements them).
	 * <br/><br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change (i.e. it was offline and it
	 * went to initializing or was heartbeat error and it went to initializing).
	 */
	boolean initializeResource(ResourceContainer resourceContainer) {
		
		boolean resultedInStateChange = false;
		Resource resource = resourceContainer.getResource();
		
		ResourceState resourceOperationalState = resource.getOperationalState();
		ResourceState resourceAdministrationState = resource.getAdministrationState();
		
		// The Resource must be wanted online, either through its administration state or because
		// users still hold it, and it must be OFFLINE or HEARTBEAT_ERROR. In every other
		// operational state nothing changes and false is returned.
		if ((ResourceState.ONLINE==resourceAdministrationState || resource.getUserCount()>0) &&
				(ResourceState.OFFLINE == resourceOperationalState ||
			     ResourceState.HEARTBEAT_ERROR == resourceOperationalState)) {

			// logStateChange reads the current state for the "from" part of its message and logs
			// nothing when that equals the new state, so it must run before setOperationalState
			// here and at every other transition.
			logStateChange(resource, ResourceState.INITIALIZING);
			// INITIALIZING is set before the strategy or completeInitialization runs, because
			// completeInitialization only moves a Resource that is still INITIALIZING to ONLINE.
			resource.setOperationalState(ResourceState.INITIALIZING);
			resultedInStateChange = true;
			
			// With a strategy, the Resource stays INITIALIZING until handleInitializationSuccess
			// or handleInitializationFailure is called. The true result reflects only the move to
			// INITIALIZING.
			if (resourceContainer.getInitializationStrategy()!= null) {
				resourceContainer.getInitializationStrategy().initializeResource();
			} else {
				// With no strategy, the Resource goes straight to ONLINE within this call. The
				// result of completeInitialization is not used.
				completeInitialization(resourceContainer);
			}
		}
		return resultedInStateChange;
	}

	/**
	 * Complete the initialization of the Resource that was initiated in a previous
	 * call to initializeResource().
	 * 
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource to 
	 * 	complete the initialization of and it's {@link IResourceInitializationStrategy} (if it was 
	 * initializing) and associated {@link IResourceHeartBeatStrategy}.
	 * <br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change (i.e. it was initializing and it
	 * went to online).
	 */
	private boolean completeInitialization(ResourceContainer resourceContainer) {
		boolean resultedInStateChange = false;
		Resource resource = resourceContainer.getResource();
		
		// The strategy is told to stop before the state is checked, so this also happens when the
		// Resource has since left INITIALIZING.
		if (resourceContainer.getInitializationStrategy() != null) {
			resourceContainer.getInitializationStrategy().stopInitializingResource();
		}
		
		// it is quite possible that the resource was taken offline while it was initializing,
		// so we must check the state to see that it is still initializing, even though we just
		// finished initializing.
		if (ResourceState.INITIALIZING == resource.getOperationalState()) {
			// We are done initializing this Resource. If it supports HeartBeats, start monitoring them now.
			logStateChange(resource, ResourceState.ONLINE);
			resource.setOperationalState(ResourceState.ONLINE);
			resultedInStateChange = true; 
			
			// Heartbeat monitoring starts only after the state is ONLINE. handleHeartBeatFailure
			// acts only on ONLINE Resources.
			if (resourceContainer.getHeartBeatStrategy() != null) {
				resourceContainer.getHeartBeatStrategy().startHeartBeatMonitor();
			}
			
			// notify the Queue Processors of this Resource's groups so that processing may begin.
			context.queueManager.notifyQueuesByResource(resource.getId());
		}
		
		return resultedInStateChange;
	}

	/**
	 * Attempt to put a Resource in an offline state.
	 * The Resource's administration state must be OFFLINE, its operational state must not be
	 * OFFLINE, INACTIVE or INVALID, and it must have no users, in order for the Resource
	 * to be put offline.
	 * <br/><br/>
	 * 
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource to 
	 * 	attempt to put offline and it's {@link IResourceInitializationStrategy} (if it was initializing) 
	 * and associated {@link IResourceHeartBeatStrategy}.
	 * <br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change (i.e. it went offline).
	 */
	boolean tryTakeResourceOffline(ResourceContainer resourceContainer) {
		boolean resultedInStateChange = false;
		Resource resource = resourceContainer.getResource();
		
		// A Resource that is already OFFLINE, INACTIVE or INVALID is left alone. Any other
		// operational state is taken offline, but only when the administration state is OFFLINE.
		if (ResourceState.OFFLINE == resource.getAdministrationState() &&
				(ResourceState.OFFLINE != resource.getOperationalState() &&  // it is already offline...
				 ResourceState.INACTIVE != resource.getOperationalState() &&  // or inactive...
				 ResourceState.INVALID != resource.getOperationalState())) { // or invalid...
			
			// While users remain, nothing happens and false is returned, so a later call is needed
			// once the user count drops to zero.
			if (resource.getUserCount() ==0) {
				resultedInStateChange = takeResourceOffline(resourceContainer);
			}
		}
		
		return resultedInStateChange;
	}

	/**
	 * Put a Resource in an offline state, regardless of its current operational state.
	 * <br/><br/>
	 * 
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource to 
	 * 	put offline and it's {@link IResourceInitializationStrategy} (if it was initializing) 
	 * and associated {@link IResourceHeartBeatStrategy}.
	 * <br/><br/><br/>
	 * 
	 * @returns boolean - always true.
	 */
	boolean takeResourceOffline(ResourceContainer resourceContainer) {
		// There is no state check, so the result is true even for a Resource that was already
		// OFFLINE. In that case logStateChange logs nothing.
		boolean resultedInStateChange = true;
		Resource resource = resourceContainer.getResource();
		
		// if we are still initializing the Resource, stop doing so.
		if (resourceContainer.getInitializationStrategy() != null && 
				resourceContainer.getInitializationStrategy().isInitializing()) {
			resourceContainer.getInitializationStrategy().stopInitializingResource();
		}
		
		// if this is a Resource that supports HeartBeats, and we're still monitoring them, stop doing so.
		if ((resourceContainer.getHeartBeatStrategy() != null) && 
				resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats()) {

			resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
		}
		
		// Both strategies are stopped before the state changes, so no initialization or heartbeat
		// callback is left running for an OFFLINE Resource.
		logStateChange(resource, ResourceState.OFFLINE);
		resource.setOperationalState(ResourceState.OFFLINE);
		
		return resultedInStateChange;
	}

	/**
	 * Bring a Resource online after a successful initialization of the Resource.
	 * The Resource's ResourceState must only be INITIALIZING, in order for the Resource
	 * to be put into the ONLINE operational state.
	 *
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource to 
	 * 	attempt to bring online and it's {@link IResourceInitializationStrategy} and associated
	 * {@link IResourceHeartBeatStrategy} (if the Resource implements them).
	 * <br/><br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change 
	 * (i.e. it was initializing and it's now online).
	 */
	boolean handleInitializationSuccess(ResourceContainer resourceContainer) {
		boolean resultedInStateChange = false;
		// A null container returns false instead of throwing. The other handle and fail methods do
		// the same.
		if (resourceContainer != null) {
			
			resultedInStateChange = completeInitialization(resourceContainer);
		}
		return resultedInStateChange;
	}

	/**
	 * Recover when a Resource fails initialization. 
	 * The Resource's ResourceState must remain INITIALIZING in order for the ResourceState to 
	 * be put into the INITIALIZATION_ERROR operational state (i.e. if the Resource was taken offline
	 * while this was initializing, it won't go into this state).
	 *
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource 
	 * 	that failed initialization and it's {@link IResourceInitializationStrategy} and associated
	 * {@link IResourceHeartBeatStrategy} (if the Resource implements them).
	 * <br/><br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change 
	 * (i.e. it was initializing and it's now in an initialization error state).
	 */
	boolean handleInitializationFailure(ResourceContainer resourceContainer) {
		boolean resultedInStateChange = false;
		if (resourceContainer != null) {
			
			// Initialization is stopped even if the state check below fails, for example after the
			// Resource was taken offline mid-initialization.
			if (resourceContainer.getInitializationStrategy() != null) {
				resourceContainer.getInitializationStrategy().stopInitializingResource();
			}

			Resource resource = resourceContainer.getResource();
			// If the Resource was taken offline while initializing, it stays OFFLINE and false is
			// returned.
			if (ResourceState.INITIALIZING == resource.getOperationalState()) {
				logStateChange(resource, ResourceState.INITIALIZATION_ERROR);
				resource.setOperationalState(ResourceState.INITIALIZATION_ERROR);
				resultedInStateChange = true;
			}
		}
		return resultedInStateChange;
	}


	/**
	 * Re-initialize a Resource after a successful heartbeat of the Resource.
	 * The Resource's ResourceState must only be HEARTBEAT_ERROR, in order for the Resource
	 * to be initialized again.
	 *
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource to 
	 * 	re-initialize and it's 
	 * {@link IResourceInitializationStrategy} and associated {@link IResourceHeartBeatStrategy} 
	 * (if the Resource implements them).
	 * <br/><br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change (i.e. it was in a HEARTBEAT_ERROR
	 * 	and it is now initializing).
	 */
	boolean handleHeartBeatSuccess(ResourceContainer resourceContainer) {
		
		boolean resultedInStateChange = false;
		if (resourceContainer != null) {
			Resource resource = resourceContainer.getResource();
			
			if (ResourceState.HEARTBEAT_ERROR == resource.getOperationalState()) {
				// We have to try to initialize the Resource again
				if (resourceContainer.getHeartBeatStrategy() != null && 
						resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats()) {

					resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
				}
				// This can still return false when the administration state is not ONLINE and no
				// users remain. The Resource then stays in HEARTBEAT_ERROR.
				resultedInStateChange = initializeResource(resourceContainer);
			}
		}
		return resultedInStateChange;
	}

	/**
	 * Put the Resource into the HEARTBEAT_ERROR operational state after a failure of the Resource's heartbeat.
	 * The Resource's ResourceState must only be ONLINE, in order for the Resource
	 * to be put into the HEARTBEAT_ERROR operational state.
	 *
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource 
	 * 	whose heartbeat failed.
	 * <br/><br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change (i.e. it was online and it went 
	 * 	to a heartbeat error state).
	 */
	boolean handleHeartBeatFailure(ResourceContainer resourceContainer) {
		boolean resultedInStateChange = false;
		if (resourceContainer != null) {
			Resource resource = resourceContainer.getResource();
			
			// Failures reported in any state other than ONLINE are ignored, and the heartbeat
			// monitor is not stopped here.
			if (ResourceState.ONLINE == resource.getOperationalState()) {
				logStateChange(resource, ResourceState.HEARTBEAT_ERROR);
				resource.setOperationalState(ResourceState.HEARTBEAT_ERROR);
				resultedInStateChange = true;
			}
		}
		return resultedInStateChange;
	}

	/**
	 * Puts the Resource in an ERROR state for ResourceOperationalState, unless it is offline.
	 * Initialization and heartbeat monitoring of the Resource are not stopped.
	 *
	 * @param resourceContainer - the {@link ResourceContainer} containing the instance of the Resource to 
	 * 	attempt to take out of processing.
	 * <br/><br/><br/>
	 * 
	 * @returns boolean - whether this call resulted in a state change (i.e. it was not offline and it 
	 * 	 now goes into an Error OperationalState).
	 */
	boolean failResource(ResourceContainer resourceContainer) {
		boolean resultedInStateChange = false;
		if (resourceContainer != null) {
			Resource resource = resourceContainer.getResource();


			// Every state except OFFLINE moves to ERROR, including INACTIVE, INVALID and ERROR
			// itself. A Resource already in ERROR still returns true but logs nothing.
			if (resource.getOperationalState() != ResourceState.OFFLINE) {
				logStateChange(resource, ResourceState.ERROR);
				resource.setOperationalState(ResourceState.ERROR);
				resultedInStateChange = true;
			}
		}
		return resultedInStateChange;
	}

	//======================================= PRIVATE =====================================

	/**
	 * the ResourceManager context linking to the other ResourceManager components. 
	 */
	private ResourceManagerContext context;

	/**
	 * This method exists to provide logging of the state change of the given Resource.
	 * 
	 * @param resource - the Resource whose state is changing.
	 * @param newState - the ResourceOperationalState that the Resource is changing to.
	 */
	private void logStateChange(Resource resource, ResourceState newState) {
		// A transition to the same state is not logged.
		if (resource.getOperationalState() == newState) {
			return;
		}
		
		StringBuilder messageBuffer = new StringBuilder("[Resource #");
		messageBuffer.append(resource.getId()).append("]: ").append(resource.getName()).append(": ");
		messageBuffer.append(resource.getOperationalState().getStateName()).append(" -> ").
			append(newState.getStateName());
		logger.info(messageBuffer.toString());
	}

}
