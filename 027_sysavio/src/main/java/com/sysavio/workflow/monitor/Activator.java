/*
 * Brings the monitor up and down as a set of registry services. start adds the user preference
 * manager, a dependency-aware lifecycle listener and the alarm service, joins the Hazelcast
 * cluster, then adds the event registry, a distributed scheduler, the user provider, the recorders
 * and their JMX observers. Every service passes through addService, which registers it under its
 * own name and then starts it. stop removes services by type or name, skipping any not found, and
 * leaves the cluster part way through.
 */
package com.sysavio.workflow.monitor;

import com.ericsson.cms.neptune.cluster.config.ConfigBuilder;
import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cluster.ClusterService;
import com.sysavio.workflow.core.service.internal.DistributedScheduler;
import com.sysavio.workflow.core.service.internal.ServiceLifecycleListener;
import com.sysavio.workflow.core.service.preferences.IUserPreferenceManager;
import com.sysavio.workflow.core.service.preferences.UserPreferenceManagerFactory;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.monitor.core.IMetricProcessor;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.IRecorder;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;
import com.sysavio.workflow.monitor.event.EventHandlerRegistry;
import com.sysavio.workflow.monitor.event.IEventHandlerRegistry;
import com.sysavio.workflow.monitor.internal.AlarmNotificationService;
import com.sysavio.workflow.monitor.ui.chart.ImageWriter;
import com.sysavio.workflow.userprovider.IUserProviderService;
import com.sysavio.workflow.userprovider.UserProviderService;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.management.JMException;

import org.apache.log4j.Logger;

/**
 * Activator for Workflow Monitor.
 * Registers the monitor services, joins the cluster and starts the statistics recorders.
 */
public class Activator {
    private static final int DEFAULT_HAZELCAST_PORT = 5712;
	private static final String SCHEDULER_NAME = "recorder";
    private static final String STATS_DIR = "stats";
    private static final String FS_RECORDER = "fs-recorder";
    private static final String LOG_RECORDER = "log-recorder";
    private static final String CLUSTER_PROPERTIES = "cluster.properties";
    private static final Logger LOGGER = Logger.getLogger(Activator.class);
    
    /**
     * Creates and registers the services.
     */
    public void start() {
        UserPreferenceManagerFactory factory = UserPreferenceManagerFactory.newInstance();
        addService(factory.newUserPreferenceManager());
        
        ServiceLifecycleListener listener = new ServiceLifecycleListener();
        // Resolves to the bundle com.sysavio.workflow.monitor.dependencies; each key and its
        // string value become one dependency entry, and the listener is registered only after all
        // entries are added.
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".dependencies");
        for (String key : Collections.list(bundle.getKeys())) {
            listener.addDependencyFor(key, bundle.getString(key));
        }

        addService(listener);
        
        // Add alarm operation service
        addService(new AlarmNotificationService()); 

        // A failure here throws IllegalStateException out of start, leaving the services above
        // registered and started and those below never added.
        joinCluster();

        addService(new EventHandlerRegistry());
        addService(new DistributedScheduler("timing-monitor", 2));
        addService(new UserProviderService());
        // startRecorder must run before addObservers, which looks up the file system recorder by
        // name.
        startRecorder();
        addObservers();
    }

    /**
     * Remove all the services.
     */
    public void stop() {
        // Lookups that find nothing are skipped in removeService, so stop can run even after start
        // failed part way.
        removeService(IMetricProcessor.class);
        removeService(FS_RECORDER);
        removeService(LOG_RECORDER);
        removeService(ServiceLifecycleListener.class);
        removeService(IEventHandlerRegistry.class);
        removeService("timing-monitor");
        // The cluster is left after the event registry and scheduler are removed but before the
        // alarm, preference and user provider services.
        leaveCluster();
        removeService(IAlarmNotificationService.class);
        removeService(IUserPreferenceManager.class);
        removeService(IUserProviderService.class);
    }
    
    private void joinCluster() {
        try {
            // Configuration comes from cluster.properties in the directory named by
            // WorkflowApp.ConfigPath, with DEFAULT_HAZELCAST_PORT given to the builder as its
            // default port.
            Config config = new ConfigBuilder(Paths.get(ApplicationProperties.getInstance()
                    .getProperty("WorkflowApp.ConfigPath"), CLUSTER_PROPERTIES).toString())
                                                    .defaultPort(DEFAULT_HAZELCAST_PORT)
                                                    .build();
            ClusterService clusterService = new ClusterService(config);
            addService(clusterService);
            // The listener only logs the socket address of members that join, leave or change
            // attributes, with removals at warn level.
            clusterService.getInstance().getCluster().addMembershipListener(new MembershipListener() {
                @Override
                public void memberRemoved(MembershipEvent e) {
                    LOGGER.warn(e.getMember().getSocketAddress()); 
                }

                @Override
                public void memberAdded(MembershipEvent e) {
                    LOGGER.info(e.getMember().getSocketAddress());  
                }

                @Override
                public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
                    LOGGER.info(memberAttributeEvent.getMember().getSocketAddress());
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("cannot join cluster", e);
        }
    }

    private void leaveCluster() {
        IClusterService clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        // The registered instance is shut down first, then Hazelcast.shutdownAll stops any other
        // instance in this JVM, and only then is the ClusterService entry removed.
        clusterService.getInstance().getLifecycleService().shutdown();
        Hazelcast.shutdownAll();
        removeService(ClusterService.class);
    }
    
    /**
     * Starts the file system and log recorders, and the image writer that charts their metrics.
     */
    private void startRecorder() {
        // One scheduler is shared by both recorders and the image writer.
        ISchedulerService<Void> pool = new Scheduler(SCHEDULER_NAME, 1, 1);
    	// The temp directory is kept only when reading install.dir throws IOException; with
    	// install.dir set to /opt/app the stats path becomes /opt/app/stats.
    	String dir = System.getProperty("java.io.tmpdir");
        try {
            dir = ApplicationProperties.getInstance().getProperty("install.dir");
        } catch (IOException e) {
            // falls back to the temp directory
        }
    	String path = dir + File.separator + STATS_DIR;
		// The path is published as a system property before any recorder or the image writer is
		// created, and the image writer gets the same directory.
		System.setProperty("com.sysavio.watchpoint.statsdir", path);
        addService(Recorders.toFileSystem(pool, FS_RECORDER));
        addService(Recorders.toLog(pool, LOG_RECORDER, 60000));
        addService(new ImageWriter(pool, new File(path)));
    }
    
    /**
     * Add observers for collecting statistical information.
     */
    private void addObservers() {
    	// The cast assumes the service registered as FS_RECORDER implements IRecorder; anything
    	// else fails here with ClassCastException.
    	IRecorder recorder = (IRecorder)ServiceRegistry.getDefault().lookup(FS_RECORDER);
    	addObserver(recorder, "java.lang:type=Threading", "ThreadCount");
    	addObserver(recorder, "com.sysavio.watchpoint:type=Page,*", "EWMA");
    }
    
    /**
     * Adds an observer of the given JMX attribute to the recorder.
     */
    private void addObserver(IRecorder recorder, String name, String attribute) {
    	try {
    		IObserver observer = Observers.localJMXObserver(name, attribute);
            recorder.addObserver(observer);
    	} catch (JMException e) {
            // A JMX error only logs a warning, so one bad name or attribute does not stop the
            // monitor from starting.
            Logger.getLogger(Activator.class).warn(":(", e);
    	}
	}

	/**
     * Add a service to the reigstry.
     */
    private void addService(Service service) {
    	// Registration happens before start, so the service is already visible to registry lookups
    	// while it starts.
    	ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }
    
    /**
     * Stops a service and removes it from the registry.
     */
    private void removeService(Class<? extends Service> clazz) {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = registry.lookup(clazz);
        if (service != null) {
	        service.stop();
	        registry.unregister(service);
        }
    }
    
    /**
     * Stops a service and removes it from the registry.
     */
    private void removeService(String name) {
    	ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = registry.lookup(name);
        if (service != null) {
	        service.stop();
	        registry.unregister(service);
        }
    }
}
