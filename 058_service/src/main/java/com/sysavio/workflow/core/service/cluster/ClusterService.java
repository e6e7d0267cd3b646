package com.sysavio.workflow.core.service.cluster;

import com.hazelcast.config.Config;
import com.sysavio.workflow.core.service.Service;

/**
 * Implementation of generic cluster service...
 *
 */
public class ClusterService  extends com.ericsson.cms.neptune.cluster.service.impl.ClusterService 
                             implements Service    {
	
    /**
     * @param config the Hazelcast configuration
     */
    public ClusterService(Config config) {
        // All behaviour comes from the superclass. This type adds Service, so an instance can be
        // passed to ServiceRegistry.register.
        super(config);
    }

}
