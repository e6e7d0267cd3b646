package com.sysavio.workflow.driver;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.core.IMap;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * description: This class is for wfs nodes assignment for correct partitioning in resource dispatcher
 * every app node will ask hazelcast cluster for place to store its hostname and receive the node id.
 * They use that id throughout the entire program's runtime. If you restart a App node, it will get the same id
 * as long as you don't change the hostname.
 * <p/>
 * input: none
 * output: unique node id shared by all App nodes, and existent across node restarts
 */
public class HazelcastNodeIdFinder {
    /**
     * Cluster map from host name to the node id assigned to that host.
     */
    public static final String WORKFLOW_NODE_ID_MAP = "wfs_hz_nodeId";
    private static final Logger logger = Logger.getLogger(HazelcastNodeIdFinder.class);


    /**
     * Returns the id stored under this host's name, or takes the next value of the cluster counter
     * and stores it. Returns null if the local host name cannot be resolved.
     */
    public static String getNodeId() {
        String nodeId = null;
        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            IMap<Object, Object> idSet = getClusterService().getInstance().getMap(WORKFLOW_NODE_ID_MAP);
            if (idSet.containsKey(hostname)) {
                nodeId = (String) idSet.get(hostname);
            } else {
                // The counter starts at zero, so the first host gets "1", the second "2", and so
                // on. Ids are stored as strings.
                nodeId = String.valueOf(getClusterService().getInstance().getAtomicLong("NodeId").addAndGet(1));
                idSet.put(hostname, nodeId);
            }
        } catch (UnknownHostException e) {
            logger.error("Cannot find hostname for current App node:", e);
        }
        logger.debug("Get assigned node id : " + nodeId);
        return nodeId;
    }


    private static IClusterService getClusterService() {
        return ServiceRegistry.getDefault().lookup(IClusterService.class);
    }


}
