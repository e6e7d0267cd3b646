/*
 * Moves a Resource's operational state between OFFLINE, INITIALIZING, ONLINE, HEARTBEAT_ERROR,
 * INITIALIZATION_ERROR and ERROR in response to admin requests and to initialization and heartbeat
 * outcomes, and starts or stops the container's optional initialization and heartbeat strategies
 * along the way. A start goes through initializeResource. It either hands off to the
 * initialization strategy, whose outcome returns via handleInitializationSuccess or
 * handleInitializationFailure, or it finishes at once. Reaching ONLINE starts the heartbeat
 * monitor, whose results come back through the heartbeat handlers. Each method returns true when
 * it wrote a new state, and each write is logged through logStateChange first.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import org.apache.log4j.Logger;

final class ResourceStateManager
{
    private static final Logger logger = Logger.getLogger(ResourceStateManager.class);

    /**
     * Supplies the queue manager that is told about a resource once it reaches ONLINE.
     */
    private ResourceManagerContext context;

    ResourceStateManager(final ResourceManagerContext resourceManagerContext)
    {
        this.context = resourceManagerContext;
    }

    /**
     * Starts only when the resource is wanted (admin ONLINE or at least one user) and is OFFLINE
     * or HEARTBEAT_ERROR; for example admin OFFLINE with userCount 2 and op OFFLINE still
     * initializes, while any other operational state returns false untouched.
     */
    boolean initializeResource(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;
        final Resource resource = resourceContainer.getResource();

        final ResourceState opState = resource.getOperationalState();
        final ResourceState adminState = resource.getAdministrationState();

        if ((ResourceState.ONLINE == adminState || resource.getUserCount() > 0) &&
                (ResourceState.OFFLINE == opState || ResourceState.HEARTBEAT_ERROR == opState))
        {
            logStateChange(resource, ResourceState.INITIALIZING);
            // Set before the strategy runs, because completeInitialization and
            // handleInitializationFailure act only on a resource that is in INITIALIZING.
            resource.setOperationalState(ResourceState.INITIALIZING);
            stateChanged = true;

            if (resourceContainer.getInitializationStrategy() != null)
            {
                resourceContainer.getInitializationStrategy().initializeResource();
            }
            else
            {
                // Without an initialization strategy the resource is brought online directly.
                completeInitialization(resourceContainer);
            }
        }

        return stateChanged;
    }

    /**
     * Always stops the initialization strategy, but moves the resource to ONLINE only from
     * INITIALIZING, so a success arriving after the resource went offline or failed changes
     * nothing and returns false.
     */
    private boolean completeInitialization(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;
        final Resource resource = resourceContainer.getResource();

        if (resourceContainer.getInitializationStrategy() != null)
        {
            resourceContainer.getInitializationStrategy().stopInitializingResource();
        }

        if (ResourceState.INITIALIZING == resource.getOperationalState())
        {
            logStateChange(resource, ResourceState.ONLINE);
            resource.setOperationalState(ResourceState.ONLINE);
            stateChanged = true;

            if (resourceContainer.getHeartBeatStrategy() != null)
            {
                resourceContainer.getHeartBeatStrategy().startHeartBeatMonitor();
            }

            // Runs after the state is already ONLINE, so anything the queue manager triggers for
            // this resource id sees it online.
            context.queueManager.notifyQueuesByResource(resource.getId());
        }

        return stateChanged;
    }

    /**
     * Goes offline only when admin is OFFLINE, the resource is not already OFFLINE, INACTIVE or
     * INVALID, and no users remain; for example admin OFFLINE, op ONLINE, userCount 1 returns
     * false and leaves the state alone.
     */
    boolean tryTakeResourceOffline(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;
        final Resource resource = resourceContainer.getResource();

        if (ResourceState.OFFLINE == resource.getAdministrationState())
        {
            if (ResourceState.OFFLINE != resource.getOperationalState() &&
                    ResourceState.INACTIVE != resource.getOperationalState() &&
                    ResourceState.INVALID != resource.getOperationalState())
            {
                if (resource.getUserCount() == 0)
                {
                    stateChanged = takeResourceOffline(resourceContainer);
                }
            }
        }

        return stateChanged;
    }

    /**
     * Does no state checks and always writes OFFLINE. Running strategies are stopped first, and
     * late callbacks then do nothing, since the success and failure handlers need INITIALIZING or
     * ONLINE.
     */
    boolean takeResourceOffline(final ResourceContainer resourceContainer)
    {
        final Resource resource = resourceContainer.getResource();

        if (resourceContainer.getInitializationStrategy() != null && resourceContainer.getInitializationStrategy().isInitializing())
        {
            resourceContainer.getInitializationStrategy().stopInitializingResource();
        }

        if (resourceContainer.getHeartBeatStrategy() != null && resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats())
        {
            resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
        }

        logStateChange(resource, ResourceState.OFFLINE);
        resource.setOperationalState(ResourceState.OFFLINE);
        return true;
    }

    boolean handleInitializationSuccess(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;
        if (resourceContainer != null)
        {
            stateChanged = completeInitialization(resourceContainer);
        }

        return stateChanged;
    }

    boolean handleInitializationFailure(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;
        if (resourceContainer != null)
        {
            if (resourceContainer.getInitializationStrategy() != null)
            {
                resourceContainer.getInitializationStrategy().stopInitializingResource();
            }

            final Resource resource = resourceContainer.getResource();

            // The strategy is stopped whatever the state, but only INITIALIZING becomes
            // INITIALIZATION_ERROR.
            if (ResourceState.INITIALIZING == resource.getOperationalState())
            {
                logStateChange(resource, ResourceState.INITIALIZATION_ERROR);
                resource.setOperationalState(ResourceState.INITIALIZATION_ERROR);
                stateChanged = true;
            }
        }

        return stateChanged;
    }

    boolean handleHeartBeatSuccess(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;
        if (resourceContainer != null)
        {
            final Resource resource = resourceContainer.getResource();

            // The monitor is stopped before reinitializing because reaching ONLINE again restarts
            // it in completeInitialization. If initializeResource declines (admin not ONLINE and
            // no users), the monitor stays stopped and the state stays HEARTBEAT_ERROR.
            if (ResourceState.HEARTBEAT_ERROR == resource.getOperationalState())
            {
                if (resourceContainer.getHeartBeatStrategy() != null && resourceContainer.getHeartBeatStrategy().isMonitoringHeartBeats())
                {
                    resourceContainer.getHeartBeatStrategy().stopHeartBeatMonitor();
                }

                stateChanged = initializeResource(resourceContainer);
            }
        }

        return stateChanged;
    }

    boolean handleHeartBeatFailure(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;
        if (resourceContainer != null)
        {
            final Resource resource = resourceContainer.getResource();

            // Only ONLINE moves to HEARTBEAT_ERROR; the monitor is left running here, and
            // handleHeartBeatSuccess stops it on recovery.
            if (ResourceState.ONLINE == resource.getOperationalState())
            {
                logStateChange(resource, ResourceState.HEARTBEAT_ERROR);
                resource.setOperationalState(ResourceState.HEARTBEAT_ERROR);
                stateChanged = true;
            }
        }

        return stateChanged;
    }

    boolean failResource(final ResourceContainer resourceContainer)
    {
        boolean stateChanged = false;

        if (resourceContainer != null)
        {
            final Resource resource = resourceContainer.getResource();

            // Every state except OFFLINE becomes ERROR; no strategy is stopped.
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
     * Must run before setOperationalState because it compares against the current state; called
     * afterwards it would always see equal states and log nothing. Writes of the same state are
     * not logged.
     */
    private void logStateChange(final Resource resource, final ResourceState newState)
    {
        if (resource.getOperationalState() == newState)
        {
            return;
        }

        logger.info("[Resource #" + resource.getId() + "]: " + resource.getName() + ": " +
                resource.getOperationalState().getStateName() + " -> " + newState.getStateName());
    }
}
