package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.google.common.base.Stopwatch;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.CacheService;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: ReplicatedSimpleCache
 * </p>
 * 
 */
public class ReplicatedSimpleCache<T> extends CacheService<T> {
    private static final Logger LOGGER = Logger.getLogger(ReplicatedSimpleCache.class);
    private IClusterService clusterService;
    private ITopic<CacheUpdateEvent> clusterTopic;
    private IUpdatePolicy<T> updatePolicy;

    /**
     * Class constructor.
     * 
     * @param topicName
     *            cluster topic name
     */
    public ReplicatedSimpleCache(final String topicName) {
	// Default cache size is 8192.
	this(topicName, 8192);
    }

    /**
     * Class constructor.
     * 
     * @param topicName
     *            cluster topic name
     * @param size
     *            cache size
     */
    public ReplicatedSimpleCache(final String topicName, final int size) {
	this(topicName, size, null);
    }

    /**
     * Class constructor.
     * 
     * @param topicName
     *            cluster topic name
     * @param size
     *            cache size
     * @param updatePolicy
     *            {@link IUpdatePolicy}
     */
    public ReplicatedSimpleCache(final String topicName, final int size,
	    final IUpdatePolicy<T> updatePolicy) {
	this(topicName, size, updatePolicy, null);
    }

    /**
     * Class constructor.
     * 
     * @param topicName
     *            cluster topic name
     * @param size
     *            cache size
     * @param updatePolicy
     *            {@link IUpdatePolicy}
     * @param clusterService
     *            {@link IClusterService}
     */
    public ReplicatedSimpleCache(final String topicName, final int size,
	    final IUpdatePolicy<T> updatePolicy, final IClusterService clusterService) {
	super(topicName, size);
	this.clusterService = clusterService;
	// The topic is resolved at construction time, so a cluster service must already be reachable.
	// When null is passed, it is looked up from the default registry.
	this.clusterTopic = this.getClusterService().getInstance().getTopic(
		topicName);
	this.updatePolicy = updatePolicy;
	// The listener is attached in the constructor, so messages can arrive before setUpdatePolicy
	// is called.
	this.clusterTopic.addMessageListener(new CacheUpdateListener());
    }

    /**
     * Sets the update policy for this replicated simple cache.
     * 
     * @param updatePolicy
     *            The object of the {@link IUpdatePolicy}.
     */
    public void setUpdatePolicy(final IUpdatePolicy<T> updatePolicy) {
	this.updatePolicy = updatePolicy;
    }

    /**
     * Add the object to cache and send cache updating message to replicated
     * node.
     * 
     * @param key
     *            The key of the object.
     * @param entity
     *            The object need to be added to the cache.
     */
    public void add(final long key, final T entity) {
	// The entity is cached locally before other nodes are told, then a type 1 event is published.
	this.cacheWithLocalOnly(key, entity);
	this.notifyChanging(key, CacheUpdateEvent.RELOADED);
    }

    /**
     * Add the object to cache and decide whether to send cache updating message
     * to replicated node.
     * 
     * @param key
     *            The key of the object.
     * @param entity
     *            The object need to be added to the cache.
     * @param notifyChangeCluster
     *            True to notify replicated node.
     */
    public void add(final long key, final T entity, final boolean notifyChangeCluster) {
	// When notifyChangeCluster is false, the change stays on this node only.
	this.cacheWithLocalOnly(key, entity);
	if (notifyChangeCluster) {
	    this.notifyChanging(key, CacheUpdateEvent.RELOADED);
	}
    }

    /**
     * Cache the object to current node only without sending cache updating
     * message.
     * 
     * @param key
     *            The key of the object.
     * @param entity
     *            The object need to be cached.
     */
    private void cacheWithLocalOnly(final Serializable key, final T entity) {
	super.add(key, entity);
    }

    /**
     * Remove the object from cache and send cache updating message to
     * replicated node.
     * 
     * @param key
     *            The key of the object.
     */
    public void remove(final long key) {
	// The entry is removed locally first, then a type 0 (delete) event is published.
	this.uncache(key);
	this.notifyChanging(key, CacheUpdateEvent.DELETED);
    }

    /**
     * Uncache the object in current node only.
     * 
     * @param key
     *            The key of the object.
     */
    private void uncache(final long key) {
	super.remove(key);
    }

    /**
     * Send cache updating message to replicated nodes.
     * 
     * @param key
     *            The key of the object.
     * @param type
     *            The type of the cache updating, 0 is delete.
     */
    public void notifyChanging(final long key, final int type) {
	// The event carries this node's socket address, so the sender can recognise and drop its own
	// message.
	this.clusterTopic.publish(
		new CacheUpdateEvent(this.getLocalNodeAddress(), key, type));
    }

    /**
     * Get current node address.
     * 
     * @return The current node socket address.
     */
    private InetSocketAddress getLocalNodeAddress() {
	return this.getClusterService().getInstance().getCluster()
		.getLocalMember().getSocketAddress();
    }

    /**
     * Gets cluster service.
     * 
     * @return the cluster service, looked up from the registry if not set
     */
    protected IClusterService getClusterService() {
	// Looked up lazily on first use and kept afterwards. It stays null if the registry has no
	// cluster service.
	if (this.clusterService == null) {
	    this.clusterService = ServiceRegistry.getDefault().lookup(
		    IClusterService.class);
	}
	return this.clusterService;
    }

    /**
     * {@link MessageListener} for cluster topic.
     * 
     */
    private final class CacheUpdateListener implements
	    MessageListener<CacheUpdateEvent> {
	@Override
	public void onMessage(
		final Message<CacheUpdateEvent> message) {
	    // A node's own messages are ignored because its local cache already reflects the change.
	    if (this.isSelfNode(message.getMessageObject())) {
		LOGGER.debug("Ignore the Update since the message is from itself:" + message.getMessageObject());
		return;
	    }
	    final long key = message.getMessageObject() != null ? message
		    .getMessageObject().getId() : (Long) null;
	    // The reload and remove checks are independent, so one event may trigger both.
	    if (message.getMessageObject().isReloadEvent()) {
		// Receive cache updating message from replicated nodes for
		// update object, will try to reload the new object from
		// underlying persistent Layer
		this.handleReloadEvent(key);
	    }
	    if (message.getMessageObject().isRemovedEvent()) {
		// Receive cache updating message from replicated nodes for
		// delete object, will uncache the object from current node.
		this.handleRemoveEvent(key);
	    }
	}

	private void handleRemoveEvent(final long key) {
	    // The current value is read only for the log message, before it is removed.
	    final String object = "" + ReplicatedSimpleCache.this.get(key);
	    LOGGER.debug("Remove the cache [" + object + "] in "
		    + ReplicatedSimpleCache.this.getServiceName() + " by delete event for key:[" + key + "]");
	    ReplicatedSimpleCache.this.uncache(key);
	}

	private void handleReloadEvent(final long key) {
	    LOGGER.debug("try to Update the cache by reload event for key: [" + key + "]");
	    // Without a policy the reload is dropped, and the existing local entry stays as it was.
	    if (ReplicatedSimpleCache.this.updatePolicy == null) {
		LOGGER.warn("Cannot find UpdatePolicy for current cache object:"
			+ ReplicatedSimpleCache.this.getServiceName());
		return;
	    }
	    final Stopwatch stopwatch = Stopwatch.createStarted();
	    // Whatever reloadEntity returns, null included, is cached locally without publishing
	    // again, so the update does not echo around the cluster.
	    final T t = ReplicatedSimpleCache.this.updatePolicy
		    .reloadEntity(key);
	    ReplicatedSimpleCache.this.cacheWithLocalOnly(key, t);
	    stopwatch.stop();
	    LOGGER.debug(
		    "Update the cache [" + t + "] in " + ReplicatedSimpleCache.this.getServiceName()
			    + " by reload event for key:[" + key + "] in "
			    + stopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
	}

	private boolean isSelfNode(final CacheUpdateEvent message) {
	    return ReplicatedSimpleCache.this.getClusterService().isLocalMember(
		    message.getEventSourceAddress());
	}
    }
}
