package com.sysavio.workflow.core.service.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;

/**
 * <p>Title: DistributedTopic</p>
 *
 * <p>Description: Wrapper for cluster topic.</p>
 *
 */
public class DistributedTopic<M> extends
        com.ericsson.cms.neptune.cluster.service.impl.DistributedTopic<M>
        implements Service {
    /**
     * Class constructor.
     */
    public DistributedTopic(final String name) {
        super(name);
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.core.service.Service#start()
     */
    @Override
    public void start() {
        // The cluster service is looked up and set before the parent starts, so the parent's start
        // runs with it already in place.
        this.setClusterService(this.getRegistry().lookup(
                IClusterService.class));
        super.start();
    }

    /**
     * Retrieves the system registry.
     * 
     * @return service registry
     */
    protected ServiceRegistry getRegistry() {
        return ServiceRegistry.getDefault();
    }
}
