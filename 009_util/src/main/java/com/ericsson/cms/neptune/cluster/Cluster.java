package com.ericsson.cms.neptune.cluster;

import com.ericsson.cms.neptune.cluster.config.ConfigBuilder;
import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.impl.ClusterService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point for components that join a cluster on their own: one started cluster service per
 * cluster configuration file.
 */
public final class Cluster {

    private static final Map<String, IClusterService> SERVICES = new ConcurrentHashMap<String, IClusterService>();

    private Cluster() {
    }

    /**
     * Returns the started cluster service for the configuration file, joining the cluster on the
     * first call for that file.
     *
     * @param configFile the cluster configuration file
     * @return the started cluster service
     * @throws IllegalStateException if the configuration cannot be read
     */
    public static IClusterService getService(String configFile) {
        return SERVICES.computeIfAbsent(configFile, Cluster::join);
    }

    private static IClusterService join(String configFile) {
        try {
            IClusterService service = new ClusterService(new ConfigBuilder(configFile).build());
            service.start();
            return service;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read cluster configuration " + configFile, e);
        }
    }
}
