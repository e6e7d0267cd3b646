package com.sysavio.workflow.resourcemanager;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.message.ResourceStateMessage;
import com.sysavio.workflow.message.ResourceStatusEnum;
import com.sysavio.workflow.message.producer.IResourceStatusNotifier;
import com.sysavio.workflow.message.producer.MessagePublishException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.event.ResourceOfflineEvent;
import com.sysavio.workflow.resourcemanager.event.ResourceOnlineEvent;
import com.sysavio.workflow.resourcemanager.internal.ResourceManagementService;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Responsible to manage the state machine of {@link Resource}. The state machine
 *  internally checks whether the state change is valid, if so make the change else 
 *  ignore the state change.
 * 
 */
public final class ResourceStateManager extends ResourceManagementService implements IColleague
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(ResourceStateManager.class));

    /**
     * Must differ from the "ResourceManager" colleague name, because both register with the same
     * mediator.
     */
    private static final String NAME = "resourcestatus-listener";

    @Override
    public void start()
    {
        // Registration is what lets receive() see the resource manager's STARTED event. If that
        // event is dispatched before registration, the startup status broadcast does not happen.
        registerColleague();
    }

    @Override
    public void stop()
    {
        unregisterColleague();
    }

    /**
     * If one of the pre conditions meet (
     * administration state ONLINE or UserCount > 0 and operational state OFFLINE or HEARTBEAT_ERROR)
     * then initialize the resource 
     * 
     * <p>
     *  Pre conditions:
     *  {@link ResourceState#ONLINE} or UserCount > 0 and {@link ResourceState#OFFLINE} or {@link ResourceState#HEARTBEAT_ERROR}
     *  State Transition:
     *  To {@link ResourceState#INITIALIZING}
     *  <p>
     * 
     * 
     * @param resourceContainer the entity to be initialized
     * 
     * @return true if init is called on resource, false otherwise
     */
    public boolean initializeResource(final ResourceContainer resourceContainer)
    {
        // Admin ONLINE or at least one user, combined with op state OFFLINE or HEARTBEAT_ERROR,
        // starts initialization. For example, admin OFFLINE with 2 users and HEARTBEAT_ERROR
        // qualifies, but admin OFFLINE with 0 users does not. INITIALIZATION_ERROR, ERROR and
        // ONLINE never qualify, so a failed initialization is not retried from here. True means
        // the INITIALIZING transition happened, not that the resource is online.
        boolean stateChanged = false;
        final Resource resource = resourceContainer.getEntity();
        final ResourceState opState = resource.getOperationalState();
        final ResourceState adminState = resource.getAdministrationState();

        if (((ResourceState.ONLINE == adminState) || (resource.getUserCount() > 0)) &&
            ((ResourceState.OFFLINE == opState) || (ResourceState.HEARTBEAT_ERROR == opState)))
        {
            // The log must precede the setter. logStateChange reads the current state for the "old
            // -> new" text and logs nothing when it already equals the new state.
            logStateChange(resource, ResourceState.INITIALIZING);
            // Set before the strategy runs, because completeInitialization only promotes a
            // resource that is still INITIALIZING.
            resource.setOperationalState(ResourceState.INITIALIZING);
            stateChanged = true;

            // use the initialization strategy if there is one, otherwise simply complete initialization
            if( resourceContainer.getInitializationStrategy() != null )
            {
                resourceContainer.getInitializationStrategy().initializeResource();
            }
            else
            {
                completeInitialization(resourceContainer);
            }
        }
        return stateChanged;
    }

    /**
     * If resources is in initializing then stop initializing the resource. 
     * Start the heart beat monitor and put the resource in online state if it is indeed in initializing 
     * state 
      * 
     * <p>
     *  Pre conditions:
     *  {@link ResourceState#INITIALIZING}
     *  State Transition:
     *  To {@link ResourceState#ONLINE}
     *  <p>
     * @param resourceContainer the entity to be put in online state
     *  
     * @return true if resource state changed to Online, otherwise false
     */
    private boolean completeInitialization(final ResourceContainer resourceContainer)
    {
        // The strategy is stopped even when the state has moved on. For example, a resource taken
        // offline mid-initialization stays OFFLINE and gets no heartbeat monitor or online event.
        boolean stateChanged = false;
        final Resource resource = resourceContainer.getEntity();

        if( resourceContainer.getInitializationStrategy() != null )
        {
            resourceContainer.getInitializationStrategy().stopInitializingResource();
        }

        if (ResourceState.INITIALIZING == resource.getOperationalState())
        {
            logStateChange(resource, ResourceState.ONLINE);
            resource.setOperationalState(ResourceState.ONLINE);
            stateChanged = true;

            // The monitor starts only on an actual INITIALIZING to ONLINE transition.
            if( resourceContainer.getHeartBeatStrategy() != null )
            {
                resourceContainer.getHeartBeatStrategy().startHeartBeatMonitor();
            }

            // Sent after the state is ONLINE and the monitor is running. The resource type must be
            // non-null here.
            getDistributedEventHandler().handleEvent(new ResourceOnlineEvent(resource.getId(), resource.getResourceType().getId()));
        }
        return stateChanged;
    }

    /**
     * A publish failure is logged and swallowed, so callers cannot tell whether the message went
     * out. No state filtering is applied on this path. The group set must be non-null.
     */
    public void resourceStateMessageNotify(
            final ResourceStatusEnum resourceState, final Long resourceId,
            final String resourceName, final Set<ResourceGroup> resourceGroupsSet, final String message) {
        ResourceStateMessage resourceStateMessage = new ResourceStateMessage();
        resourceStateMessage.setStatus(resourceState);
        resourceStateMessage.setId(resourceId);
        resourceStateMessage.setName(resourceName);
        resourceStateMessage.setCurrentTimestamp();
        resourceStateMessage.setMessage(message);

        resourceStateMessage.setGroupNames(getResourceGroupNames(resourceGroupsSet));
        try {
            getResourceStatusNotifier().notify(resourceStateMessage);
        } catch (MessagePublishException e) {
            LOGGER.error(e);
        }
    }

    public void notifyResourceStatus(
            final ResourceState resourceOperationalState, final Long resourceId,
            final String resourceName, final Set<ResourceGroup> resourceGroupsSet,
            final String message) {
        // Only ONLINE, OFFLINE, ERROR and HEARTBEAT_ERROR are published; any other state is
        // dropped without a message. Because of this filter, the OFFLINE fallback in
        // getResourceStatusEnum is reached here only by OFFLINE itself.
        if (isResourceStateNotifiable(resourceOperationalState))
            resourceStateMessageNotify(getResourceStatusEnum(resourceOperationalState),
                    resourceId, resourceName,
                    resourceGroupsSet, message);
    }

    public void notifyResourceStatus(
            final ResourceState resourceOperationalState, final Long resourceId,
            final String resourceName, final Set<ResourceGroup> resourceGroupsSet) {
        // Same as the five-argument form, with an empty message text.
        notifyResourceStatus(resourceOperationalState, resourceId, resourceName, resourceGroupsSet, "");
    }

    /**
     * Names follow the set's iteration order, and equal names from different groups are both kept.
     * A null set throws NullPointerException.
     */
    public List<String> getResourceGroupNames(Set<ResourceGroup> resourceGroupsSet) {
        List<String> resourceGroups = new ArrayList<String>();
        for (ResourceGroup resourceGroup : resourceGroupsSet) {
            resourceGroups.add(resourceGroup.getName());
        }
        return resourceGroups;
    }

    /**
     * Every state not listed above maps to OFFLINE. A null state throws NullPointerException from
     * the switch.
     */
    private ResourceStatusEnum getResourceStatusEnum(ResourceState opState) {
        switch (opState) {
            case ONLINE :
                return ResourceStatusEnum.ONLINE;

            case ERROR :
                return ResourceStatusEnum.ERROR;

            case HEARTBEAT_ERROR :
                return ResourceStatusEnum.HEARTBEAT_ERROR;

            case INITIALIZATION_ERROR :
            case INITIALIZING :
            case INVALID :
            case INACTIVE :
            case OFFLINE:
            default:
                return ResourceStatusEnum.OFFLINE;
        }
    }

    /**
     * Keep this in step with getResourceStatusEnum. A state added here without a case there is
     * published as OFFLINE.
     */
    private boolean isResourceStateNotifiable(ResourceState opState) {
        // return true only if we want to send message on the status event
        return opState == ResourceState.ONLINE || opState == ResourceState.OFFLINE
                || opState == ResourceState.ERROR || opState == ResourceState.HEARTBEAT_ERROR;
    }

    /**
     * If the resource admin state is offline, the op state of the resource is not OFFLINE,
     *  INACTIVE or INVALID and there are no users on the resource taking it offline (equivalent to
     *   disabling it temporarily).
     * 
     * <p>
     * Preconditions:
     * admin state {@link ResourceState#OFFLINE} and op state not {@link ResourceState#OFFLINE},
     * {@link ResourceState#INACTIVE} or {@link ResourceState#INVALID}, UserCount == 0
     * <p>
     * @param resourceContainer the entity to be taken offline
     * @return true if resource is taken offline, otherwise false
     */
    public boolean tryTakeResourceOffline(final ResourceContainer resourceContainer)
    {
        // All of these must hold: admin OFFLINE, op state not OFFLINE, INACTIVE or INVALID, and
        // zero users. For example, admin OFFLINE with HEARTBEAT_ERROR and 0 users goes offline.
        // With 1 user the state is left unchanged and false is returned.
        boolean stateChanged = false;
        final Resource resource = resourceContainer.getEntity();

        if ((ResourceState.OFFLINE == resource.getAdministrationState() &&
            ((ResourceState.OFFLINE != resource.getOperationalState()) &&
            (ResourceState.INACTIVE != resource.getOperationalState()) &&
            (ResourceState.INVALID != resource.getOperationalState()))
            && (resource.getUserCount() == 0)))
        {
            stateChanged = takeResourceOffline(resourceContainer);
        }
        return stateChanged;
    }

    /**
     * if the heartbeat monitor is running then stop it. If we are initializing the resource then stop
     * initializing. Put the resource in offline state. This is called from tryTakeResourceOffline 
     * 
     * <p>
     * Postconditions:
     * {@link ResourceState#OFFLINE}
     * <p>
     * @param resourceContainer the entity to be taken offline
     * @return true always as the change in operation state is expected
     */
    private boolean takeResourceOffline(final ResourceContainer resourceContainer)
    {
        // Initialization and heartbeats are stopped before the state becomes OFFLINE. A later
        // initialization success then finds no INITIALIZING state and does not bring the resource
        // back ONLINE.
        final Resource resource = resourceContainer.getEntity();
        // If the resource is initializing then stop initializing
        if( resourceContainer.getInitializationStrategy() != null &&
            resourceContainer.getInitializationStrategy().isInitializing() )
        {
            resourceContainer.getInitializationStrategy().stopInitializingResource();
        }

        // if heart beat monitor is running then stop it
        if (resourceContainer.getHeartBeatStrategy() != null &&
            resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats())
        {
            resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
        }

        // Make the resource offline
        logStateChange(resource, ResourceState.OFFLINE);
        resource.setOperationalState(ResourceState.OFFLINE);

        // Sent only after the state is OFFLINE.
        getDistributedEventHandler().handleEvent(new ResourceOfflineEvent
                (resource.getId(), resource.getResourceType().getId()));

        return true;
    }

    /**
     * When a resource is initialized and made operational state change to ONLINE
     * This is called from the {@link ResourceContainer}'s InitializationStrategy
     * <p>
     * @param resourceContainer the entity to be made online
     * @return true if operation state is changed, otherwise false
     */
    public boolean handleInitializationSuccess(final ResourceContainer resourceContainer)
    {
        // A null container is ignored and reports no change.
        boolean stateChanged = false;
        if( resourceContainer != null )
        {
            stateChanged = completeInitialization(resourceContainer);
        }
        return stateChanged;
	}

    /**
     * when resource initialized but failed to initialize then make the
     *  operation state INITIALIZATION_ERROR
     * <p>
     * Preconditions:
     * {@link ResourceState#INITIALIZING}
     * <p>
     * Postconditions:
     * {@link ResourceState#INITIALIZATION_ERROR}
     * <p>
     *
     * @param resourceContainer the entity
     * @return true if the operation state is changed from INITIALIZING, otherwise false
     */
    public boolean handleInitializationFailure(final ResourceContainer resourceContainer) {
    	// The initializer is stopped whatever the current state is. No event is sent and no
    	// heartbeat monitor starts. INITIALIZATION_ERROR is also not a published status.
    	boolean stateChanged = false;
    	if( resourceContainer != null )
    	{
            if( resourceContainer.getInitializationStrategy() != null )
            {
                // if the initializer is still running then stop initializing
                resourceContainer.getInitializationStrategy().stopInitializingResource();
            }

            final Resource resource = resourceContainer.getEntity();
            if (ResourceState.INITIALIZING == resource.getOperationalState())
            {
                // if operationl state is initializing then change it into initialization error
                logStateChange(resource, ResourceState.INITIALIZATION_ERROR);
                resource.setOperationalState(ResourceState.INITIALIZATION_ERROR);
                stateChanged = true;
            }
    	}
    	return stateChanged;
	}

    /**
     * handle successful heart beat
     * <p>
     * Preconditions:
     * {@link ResourceState#HEARTBEAT_ERROR}
     * <p>
     * Postconditions:
     * {@link ResourceState#INITIALIZING}
     * <p>
     * @param resourceContainer the entity to handle
     * @return true if the init is called on the resources to change operational state, otherwise false
     */
    public boolean handleHeartBeatSuccess(final ResourceContainer resourceContainer)
    {
        // Any state other than HEARTBEAT_ERROR is left untouched. The monitor is stopped before
        // re-initialization. It is restarted only if that reaches ONLINE. If the admin state and
        // user count block initialization, the resource stays in HEARTBEAT_ERROR with no monitor
        // running.
        boolean stateChanged = false;
        if( resourceContainer != null )
        {
            final Resource resource = resourceContainer.getEntity();
            // ONLY lift a HEARTBEAT_ERROR if that's what we're in currently
            if (ResourceState.HEARTBEAT_ERROR == resource.getOperationalState())
            {
                // stop monitoring heart beats
                if (resourceContainer.getHeartBeatStrategy() != null &&
                    resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats())
                {
                    resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
                }
                // Now that we've had some heart-beat success, try to initialize the resource again,
                // which brings it back online if its states allow it.
                stateChanged = initializeResource(resourceContainer);
            }
        }
        return stateChanged;
    }

    /**
     * handle heart beat error
     * <p>
     * Preconditions:
     * {@link ResourceState#ONLINE}
     * <p>
     * Postconditions:
     * {@link ResourceState#HEARTBEAT_ERROR}
     * <p>
     * @param resourceContainer the entity to handle
     * @return true if the operational state is changed to HEARTBEAT_ERROR, otherwise false
     */
    public boolean handleHeartBeatFailure(final ResourceContainer resourceContainer)
    {
        // Only ONLINE moves to HEARTBEAT_ERROR. The heartbeat monitor is left running here, and
        // handleHeartBeatSuccess is where it is stopped. No event is sent.
        boolean stateChanged = false;
        if( resourceContainer != null )
        {
            final Resource resource = resourceContainer.getEntity();
            // ONLY raise a HEARTBEAT_ERROR if the resource is currently ONLINE.
            if (ResourceState.ONLINE == resource.getOperationalState())
            {
                logStateChange(resource, ResourceState.HEARTBEAT_ERROR);
                resource.setOperationalState(ResourceState.HEARTBEAT_ERROR);
                stateChanged = true;
            }
        }
        return stateChanged;
	}

    /**
     * To fail a resource. Make the operation state ERROR.
     * <p>
     * Preconditions:
     * operational state not {@link ResourceState#OFFLINE}
     * <p>
     * Postconditions:
     * {@link ResourceState#ERROR}
     * <p>
     * @param resourceContainer the entity
     * @return true if operation state is changed to ERROR, otherwise false
     */
    public boolean failResource(final ResourceContainer resourceContainer)
    {
        // Any op state except OFFLINE moves to ERROR, including INACTIVE and INVALID. ERROR to
        // ERROR returns true but logs nothing. Strategies are not stopped and no event is sent.
        boolean stateChanged = false;
        if( resourceContainer != null )
        {
            final Resource resource = resourceContainer.getEntity();
            if (resource.getOperationalState() != ResourceState.OFFLINE)
            {
                logStateChange(resource, ResourceState.ERROR);
                resource.setOperationalState(ResourceState.ERROR);
                stateChanged = true;
            }
        }
        return stateChanged;
    }

    /**
     * To log the state change of the resource
     * 
     *@param resource
     *@param newState
     */    
    private void logStateChange(final Resource resource, final ResourceState newState)
    {
        // no-op if state hasn't changed
        if( resource.getOperationalState() == newState )
        {
            return;
        }

        LOGGER.info("Resource " + resource + ": " + resource.getOperationalState().getStateName() + " -> " + newState.getStateName());
    }

    private IEventHandler getDistributedEventHandler()
    {
        return getService("ResourceManagementDistributedEventHandler");
    }

    private IResourceStatusNotifier getResourceStatusNotifier() {
        // Resolved from the default registry, not through getService like the other services here.
        return ServiceRegistry.getDefault().lookup(IResourceStatusNotifier.class);
    }

    @Override
    public String getColleagueName()
    {
        return NAME;
    }

    @Override
    public ColleaguePriority getColleaguePriority()
    {
        return ColleaguePriority.LOW;
    }

    @Override
    public void receive(WorkflowEvent event)
    {
        // Only a STARTED event from the service named ResourceManager triggers a broadcast. It
        // covers every cached resource's current state, and states that are not notifiable are
        // skipped. Each cached key must still map to a container.
        if (!(event instanceof ServiceEvent))
        {
            return;
        }

        final ServiceEvent serviceEvent = ServiceEvent.class.cast(event);

        if ( (serviceEvent.getEvent() == ServiceEvents.STARTED) &&
                (serviceEvent.getService().getServiceName().equalsIgnoreCase("ResourceManager")))
        {
            ICacheService<ResourceContainer> cache = getResourceCache();

            for (Serializable key : cache.getKeys()) {
                ResourceContainer container = cache.get(key);
                Resource resource = container.getEntity();
                notifyResourceStatus(resource.getOperationalState(), resource.getId(), resource.getName(), resource.getResourceGroups());
            }
        }
    }

    private ICacheService<ResourceContainer> getResourceCache()
    {
        return getService("ResourceContainerCache");
    }

    private void registerColleague()
    {
        getMediator().register(this);
    }

    private void unregisterColleague()
    {
        getMediator().unregister(this);
    }

    private IMediator getMediator()
    {
        return DefaultMediator.getInstance();
    }
}
