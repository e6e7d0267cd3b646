package com.sysavio.workflow.core.service;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.core.Member;

import java.util.Set;

/**
 * <p><b>DEPRECATED</b></p>
 * Static view of the cluster service registered in the default ServiceRegistry.
 *
 * @see com.ericsson.cms.neptune.cluster.service.IClusterService
 * @see com.sysavio.workflow.core.service.cluster.ClusterService
 */
@Deprecated
public final class Cluster {

    private Cluster() {
    }

    public static boolean isMaster() {
        return getClusterService().isMaster();
    }

    public static Set<Member> members() {
        return getClusterService().members();
    }

    /**
     * @return true if this member owns the key
     */
    public static boolean owner(Object key) {
        return getClusterService().isOwner(key);
    }

    private static IClusterService getClusterService() {
        IClusterService clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        if (clusterService == null) {
            throw new IllegalStateException("No cluster service registered");
        }
        return clusterService;
    }
}
