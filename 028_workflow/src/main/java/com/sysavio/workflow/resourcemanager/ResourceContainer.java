/*
 * Wraps one Resource entity in a container that owns the resource's heartbeat and initialization
 * strategies. initialize() looks up the resource type's descriptor and builds both strategies from
 * it, falling back to default strategies when there is no descriptor or a class fails to load.
 * doStart picks which strategy to run from the resource's operational state, and doStop halts
 * whichever is running. Strategy callbacks come back through two inner listeners, which log them
 * and forward the events to a distributed event handler service. Each strategy, and each cache or
 * database write, works on a clone of the entity rather than the container's own instance.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.cache.IMultiValueCacheService;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.internal.ICloneService;
import com.sysavio.workflow.resourcemanager.internal.IHibernatePersistenceService;
import com.sysavio.workflow.resourcemanager.internal.container.BaseContainer;
import com.sysavio.workflow.resourcemanager.internal.event.IEventHandler;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.HeartBeatListener;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.HeartBeatStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationListener;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.InitializationStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.initialization.ResourceInitializationEvent;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoadException;
import com.sysavio.workflow.resourcemanager.util.StrategyClassLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Resource Specific Container wrapper
 * 
 */
public class ResourceContainer extends BaseContainer<Resource>
{
    private static final long serialVersionUID = 1749133216952823784L;
    private static Logger logger = Logger.getLogger(ResourceContainer.class);

    /**
     * Null until initializeStrategies runs and again after destroy, so doStart, doStop and
     * setEntity check it before use.
     */
    private HeartBeatStrategy heartbeatStrategy;
    private InitializationStrategy initializationStrategy;
    /**
     * Ordered ids of the groups to notify; notifyResourceGroups visits them in this order. The
     * list is kept between calls and brought back in line with the entity's current groups before
     * each use.
     */
    private final List<Long> groupIdsForNotification = new ArrayList<Long>();

    public ResourceContainer(Resource resource)
    {
        super(resource);
    }

    /**
     * Initialize the strategies based off the type descriptor
     * 
     * @param descriptor
     */
    private void initializeStrategies(ResourceTypeDescriptor descriptor)
    {
        // These stay null when the descriptor is null, so both strategies then fall through to the
        // defaults below.
        String hbStrategyClass = null;
        Map<String, String> heartbeatProperties = null;
        String initStrategyClass = null;
        Map<String, String> initProperties = null;
        ClassLoader loader = null;
        if (descriptor != null)
        {
            hbStrategyClass = descriptor.getManagement().getHeartbeatStrategyClass();
            heartbeatProperties = descriptor.getManagement().getHeartbeatProperties();
            initStrategyClass = descriptor.getManagement().getInitializationStrategyClass();
            initProperties = descriptor.getManagement().getInitializationProperties();
            loader = descriptor.getClassLoader();
        }
        try
        {
            if (hbStrategyClass != null)
            {
                heartbeatStrategy = StrategyClassLoader.loadHeartBeatStrategy(hbStrategyClass,
                        loader);
                // Only a class named by the descriptor gets the descriptor's properties; the
                // default strategies are created without any.
                heartbeatStrategy.setConfiguration(heartbeatProperties);
            }
            else
            {
                heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
            }
        }
        catch (StrategyClassLoadException scle)
        {
            // A load failure falls back to the default rather than leaving the field unset. Only
            // StrategyClassLoadException is caught, so a RuntimeException from setConfiguration
            // propagates to the caller.
            String msg = "Failed to load the HeartBeat Strategy, using the Default Strategy instead.";
            logger.error(msg, scle);
            heartbeatStrategy = StrategyClassLoader.createDefaultHeartBeatStrategy();
        }

        try
        {
            if (initStrategyClass != null)
            {
                initializationStrategy = StrategyClassLoader.loadInitializationStrategy(
                        initStrategyClass, loader);
                initializationStrategy.setConfiguration(initProperties);
            }
            else
            {
                initializationStrategy = StrategyClassLoader.createDefaultInitializationStrategy();
            }
        }
        catch (StrategyClassLoadException scle)
        {
            String msg = "Failed to load the Initialization Strategy, using the Default Strategy instead.";
            logger.error(msg, scle);
            initializationStrategy = StrategyClassLoader.createDefaultInitializationStrategy();
        }

        // Each strategy gets its own clone of the entity, so changes a strategy makes do not reach
        // the container's instance. Its listener is an inner object that reports back to this
        // container.
        if (heartbeatStrategy != null)
        {
            heartbeatStrategy.setResource(getCloneService().cloneResource(this.getEntity()));
            heartbeatStrategy.addHeartBeatListener(new ResourceHeartBeatListener());
        }
        if (initializationStrategy != null)
        {
            initializationStrategy.setResource(getCloneService().cloneResource(this.getEntity()));
            initializationStrategy.addInitializationListener(new ResourceInitializationListener());
        }
    }

    Resource getResource()
    {
        return getEntity();
    }

    HeartBeatStrategy getHeartBeatStrategy()
    {
        return heartbeatStrategy;
    }

    InitializationStrategy getInitializationStrategy()
    {
        return initializationStrategy;
    }

    @Override
    public String toString()
    {
        return "resource" + getEntity().toString();
    }

    private void handleEvent(WorkflowEvent event)
    {
        // The handler is looked up by service name on every event instead of being held in a
        // field.
        IEventHandler handler = (IEventHandler) getService("ResourceManagementDistributedEventHandler");
        handler.handleEvent(event);
    }

    private ICloneService getCloneService()
    {
        return getRegistry().lookup(ICloneService.class);
    }

    /**
     * Being an inner class, this reads the container's current entity through getEntity(), not the
     * clone held by the strategy.
     */
    class ResourceHeartBeatListener implements HeartBeatListener
    {
        public void heartbeatSuccess(ResourceHeartBeatEvent event)
        {
            logger.debug("Received HeartBeat Success Event for Resource[" + getEntity().getId()
                    + "]: " + getEntity().getName());
            handleEvent(event);
        }

        public void heartbeatFailure(ResourceHeartBeatEvent event)
        {
            String msg = "[Resource] Received HeartBeat Failure Event for Resource["
                    + getEntity().getId() + "]: " + getEntity().getName();
            if (event.getMessage() != null)
            {
                msg += ": " + event.getMessage();
            }
            if (event.getError() != null)
            {
                logger.warn(msg, event.getError());
            }
            else
            {
                logger.warn(msg);
            }
            // A forwarded failure event always carries an error: a bare Throwable is substituted
            // when the strategy supplied none. The event is rebuilt with the container's current
            // entity as its resource, keeping the strategy's original message.
            Throwable t = event.getError() == null ? new Throwable() : event.getError();
            ResourceHeartBeatEvent clone = new ResourceHeartBeatEvent(event.getSource(),
                    getEntity(), event.getMessage(), t);
            handleEvent(clone);
        }
    }

    class ResourceInitializationListener implements InitializationListener
    {
        public void initializationSuccess(ResourceInitializationEvent event)
        {
            logger.info("Received Initialization Success Event for Resource[" + getEntity().getId()
                    + "]: " + getEntity().getName());
            handleEvent(event);
        }

        public void initializationFailure(ResourceInitializationEvent event)
        {
            String msg = "[Resource] Received Initialization Failure Event for Resource["
                    + getEntity().getId() + "]: " + getEntity().getName();
            if (event.getMessage() != null)
            {
                msg += ": " + event.getMessage();
            }
            if (event.getError() != null)
            {
                logger.warn(msg, event.getError());
            }
            else
            {
                logger.warn(msg);
            }
            Throwable t = event.getError() == null ? new Throwable() : event.getError();
            // Unlike the heartbeat failure path, the rebuilt event carries the full log text, with
            // the resource id and name, as its message.
            ResourceInitializationEvent clone = new ResourceInitializationEvent(event.getSource(),
                    getEntity(), msg, t);
            handleEvent(clone);
        }
    }

    /** {@inheritDoc} **/
    public void initialize()
    {
        // The resource type must be set, or this line throws. The descriptor comes from the
        // default ServiceRegistry, and a null descriptor still yields default strategies.
        String systemId = getEntity().getResourceType().getSystemId();
        PluginManagement manager = ServiceRegistry.getDefault().lookup(
                PluginManagement.class);
        ResourceTypeDescriptor descriptor = manager.getResourceTypeDescriptor(systemId);
        initializeStrategies(descriptor);
    }

    /**
     * When the {@link Resource} should be taking and accepting {@link QueueEntry} then this will
     * start the strategies depending on the current state.
     */
    @Override
    protected void doStart()
    {
        ResourceStateManager stateManager = getService(ResourceStateManager.class);
        // For example, an OFFLINE resource asks the state manager to initialize it. An
        // INITIALIZING one runs its initialization strategy. ONLINE, HEARTBEAT_ERROR and ERROR all
        // run the heartbeat monitor. Any other state does nothing.
        switch (getEntity().getOperationalState())
        {
            case OFFLINE:
                if (stateManager.initializeResource(this))
                {
                    // The entity is updated only when the state manager reports that
                    // initialization was started.
                    updateEntity(true);
                }
                break;
            case INITIALIZING:
                InitializationStrategy strategyI = getInitializationStrategy();
                if (strategyI != null)
                {
                    // The isInitializing check keeps repeated doStart calls from launching a
                    // second run. A RuntimeException is logged and swallowed, so starting the
                    // container does not fail.
                    if (!strategyI.isInitializing())
                    {
                        try
                        {
                            strategyI.initializeResource();
                        }
                        catch (RuntimeException e)
                        {
                            logger.warn(
                                    "Failure starting initialization for resource " + getEntity(), e);
                        }
                    }
                }
                break;
            case ONLINE:
            case HEARTBEAT_ERROR:
            case ERROR:
                HeartBeatStrategy strategyH = getHeartBeatStrategy();
                if (strategyH != null)
                {
                    // Likewise, the monitor is started only if it is not already running, and
                    // start failures are logged, not thrown.
                    if (!strategyH.isMonitoringHeartBeats())
                    {
                        try
                        {
                            strategyH.startHeartBeatMonitor();
                        }
                        catch (RuntimeException e)
                        {
                            logger.warn("Failure starting heart beats for resource " + getEntity(),
                                    e);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the {@link Resource} should be taking and accepting {@link QueueEntry} then this will
     * stop the strategies
     **/
    @Override
    protected void doStop()
    {
        // Each strategy is stopped on its own, and any exception is caught, so a failure stopping
        // initialization does not keep the heartbeat monitor from being stopped.
        if (this.getInitializationStrategy() != null)
        {
            if (this.getInitializationStrategy().isInitializing())
            {
                try
                {
                    this.getInitializationStrategy().stopInitializingResource();
                }
                catch (RuntimeException e)
                {
                    logger.warn("Failure stopping initialization for resource " + getEntity(), e);
                }
            }
        }
        if (this.getHeartBeatStrategy() != null)
        {
            if (this.getHeartBeatStrategy().isMonitoringHeartBeats())
            {
                try
                {
                    this.getHeartBeatStrategy().stopHeartBeatMonitor();
                }
                catch (RuntimeException e)
                {
                    logger.warn("Failure stopping heart beats for resource " + getEntity(), e);
                }
            }
        }
    }

    /**
     * Called to clean up the resource
     */
    public void destroy()
    {
        // This only drops the references; a strategy that is still running is not stopped here,
        // which is what doStop does.
        this.initializationStrategy = null;
        this.heartbeatStrategy = null;
    }

    @Override
    public void setEntity(Resource entity)
    {
        // The superclass stores the new entity first, so the clones handed to the strategies below
        // are made from it.
        super.setEntity(entity);
        ICloneService service = getCloneService();
        if (this.heartbeatStrategy != null)
        {
            this.heartbeatStrategy.setResource(service.cloneResource(this.getEntity()));
        }
        if (this.initializationStrategy != null)
        {
            this.initializationStrategy.setResource(service.cloneResource(this.getEntity()));
        }
    }

    @Override
    protected void writeToDistributedCache()
    {
        // The cache is keyed by resource type id and holds several values per key, so resources of
        // the same type share one entry. A clone is stored, not the live entity.
        IMultiValueCacheService<Resource> cache = (IMultiValueCacheService<Resource>) getService("WFS:ResourceCache");
        cache.add(getResourceTypeId(), getCloneService().cloneResource(this.getEntity()));
    }

    @Override
    protected void writeToPersistenceStore()
    {
        IHibernatePersistenceService service = getService(IHibernatePersistenceService.class);
        SessionFactory factory = service.getSessionFactory();
        Session session = factory.getCurrentSession();
        ResourceDAI dao = service.getDataAccessObjectFactory().getResourceDAO();
        ICloneService cloneService = getService(ICloneService.class);
        // The two-argument clone with false is used here, while the cache path uses the
        // one-argument form.
        Resource clone = cloneService.cloneResource(this.getEntity(), false);
        // Any RuntimeException from update or commit rolls the transaction back and is only
        // logged, so the caller sees no failure and the in-memory entity is left as it was.
        service.beginTransaction(session);
        try
        {
            dao.update(clone);
            service.commitTransaction(session);
        }
        catch (RuntimeException ex)
        {
            service.rollbackTransaction(session);
            String msg = "Failed to internally update Resource[id=" + getKey() + "]: "
                    + getEntity().getName() + ", the object in memory is different from the DB.";
            logger.error(msg, ex);
        }
    }

    @Override
    public Serializable getKey()
    {
        // The entity id is the container's key, which is also the id shown in the persistence
        // failure message.
        return this.getEntity().getId();
    }

    /**
     * {@inheritDoc}
     */
    public Long getResourceTypeId()
    {
        return this.getEntity().getResourceType().getId();
    }

    /**
     * Stops the strategies, reloads them from the given descriptor and starts them again.
     */
    public void performMaintenance(ResourceTypeDescriptor descriptor)
    {
        // Old strategies are stopped before initializeStrategies replaces the fields, so no
        // running monitor is left behind without a reference. doStart then starts the new
        // strategies according to the current state.
        doStop();
        initializeStrategies(descriptor);
        doStart();
    }

    /**
     * Notify the queues of all {@link ResourceGroup}s this resource belongs to.
     */
    public void notifyResourceGroups()
    {
        // Syncing first means groups the entity has left are not notified and newly joined groups
        // are. A group with no cached container is skipped.
        updateResourceGroupsForNotification();
        ICacheService<ResourceGroupContainer> cache = (ICacheService<ResourceGroupContainer>) getService("ResourceGroupContainerCache");
        for (Long groupId : groupIdsForNotification)
        {
            ResourceGroupContainer container = cache.get(groupId);
            if (container != null)
            {
                container.notifyQueue();
            }
        }
    }

    public void updateResourceGroupsForNotification(long resourceGroupId)
    {
        updateResourceGroupsForNotification();
        // This moves the group to the end of the order. For example, a list of [3, 7, 9] called
        // with 7 becomes [3, 9, 7], so group 7 is notified last. An id not among the entity's
        // groups causes no change beyond the sync.
        if (groupIdsForNotification.contains(resourceGroupId))
        {
            // Explicit boxing calls remove(Object), so the value is removed and not an element at
            // an index.
            groupIdsForNotification.remove(Long.valueOf(resourceGroupId));
            groupIdsForNotification.add(Long.valueOf(resourceGroupId));
        }
    }

    private void updateResourceGroupsForNotification()
    {
        // First pass: drop ids whose group the entity no longer lists. Membership is tested with a
        // ResourceGroup built from the id, so the result depends on how ResourceGroup.equals
        // compares groups.
        Iterator<Long> iterator = this.groupIdsForNotification.iterator();
        while (iterator.hasNext())
        {
            Long groupId = iterator.next();
            if (!this.getEntity().getResourceGroups().contains(new ResourceGroup(groupId)))
            {
                iterator.remove();
            }
        }
        // Second pass: append groups that are not yet listed, in the entity's iteration order. Ids
        // already present keep their position and no id is added twice.
        for (ResourceGroup group : this.getEntity().getResourceGroups())
        {
            if (!groupIdsForNotification.contains(group.getId()))
            {
                groupIdsForNotification.add(group.getId());
            }
        }
    }
}
