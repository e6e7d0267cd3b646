/*
 * Gathers the engine driver properties for this node and starts the history logging listener with
 * them. A master keeps its own values, while other nodes ask the master through a distributed
 * one-shot scheduler and save what comes back. startServices registers the listener with the
 * Hazelcast cluster and then asks it once to start its services for the current membership.
 */
package com.sysavio.workflow.driver.boot.clusteredservices;

import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.boot.EngineDriverProperties;
import com.sysavio.workflow.driver.internal.callable.ReadClusterProperties;

import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class HistoryLoggingManager {
	
	private static final Logger logger = Logger.getLogger(com.sysavio.workflow.driver.boot.clusteredservices.HistoryLoggingManager.class);
	private HistoryLoggingListener listener = null;
	private Properties properties			= null;

    public HistoryLoggingManager() {
    	init();
    }

    private void init() {
    	
    	properties = readProperties();    	
    }

    public void startServices() {
        try {
            Cluster cluster = Hazelcast.getCluster();
            listener = new HistoryLoggingListener(properties);
            cluster.addMembershipListener(listener);
        } catch (Exception e) {
        	logger.error("Failed to instantiate HistoryLogging Services", e);
        }
        // Still runs when registering with the cluster failed after the listener was built.
        if (listener != null) {
            listener.startServices();
        }
    }
    
    private Properties readProperties() {
    	
    	EngineDriverProperties props = new EngineDriverProperties();
    	
    	// The master's own settings are the cluster's source, so they are returned as they are.
    	if (com.sysavio.workflow.core.service.Cluster.isMaster()) return props;
    	
    	ISchedulerService<Properties> scheduler = (ISchedulerService<Properties>)ServiceRegistry.getDefault().lookup("one-shot-distributed-scheduler");
        Future<Properties> future = scheduler.schedule(new ReadClusterProperties());
        Properties properties = new Properties();
        try {
			// Waits at most 30 seconds; on timeout or any other failure the local values are kept
			// and only a warning is logged.
			properties = future.get(30L, TimeUnit.SECONDS);
			for(Object name : properties.keySet()) {
				// Values from the master replace local ones with the same key.
				props.put(name, properties.get(name));
				logger.debug(name + "=" + properties.get(name));
			}
			// Persists through EngineDriverProperties.save, which writes only isDriverHalted when
			// a settings provider exists.
			props.store();
		} catch (Exception e) {
			logger.warn("Failed to get properties from master", e);
		}
        return props;
    }
    
    public Properties getProperties() {
    	return properties;
    }
}
