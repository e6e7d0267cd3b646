/*
 * Starts monitoring by registering services in the default ServiceRegistry in a fixed order. The
 * preference manager, event handler registry, lifecycle listener and alarm service come first,
 * then the Hazelcast cluster is joined. After that come the distributed scheduler, a file-system
 * recorder and an image writer sharing one scheduler, and finally JMX observers feeding the
 * recorder. addService always registers before starting, and stop removes the services by class or
 * name, stopping each before unregistering it. stop also leaves the cluster before the alarm and
 * preference services are removed.
 */
package com.sysavio.workflow.monitor;

import com.hazelcast.config.Config;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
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
import com.sysavio.workflow.monitor.internal.MetricProcessor;
import com.sysavio.workflow.monitor.ui.chart.ImageWriter;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.management.JMException;

import org.apache.log4j.Logger;

/**
 * Starts and stops the monitoring services.
 */
public class Activator {
	/**
	 * Name of the scheduler built in startRecorder and shared by the recorder and the image
	 * writer.
	 */
	private static final String SCHEDULER_NAME = "recorder";
	private static final String STATS_DIR = "stats";
	/**
	 * The recorder is registered under this name, looked up by it in addObservers and removed by
	 * it in stop, so all three must use the same value.
	 */
	private static final String FS_RECORDER = "fs-recorder";
	private static final String CLUSTER_PROPERTIES = "cluster.properties";
	private static final Logger LOGGER = Logger.getLogger(Activator.class);

	/**
	 * Registers available services, joins the cluster and hooks up
	 * observables to the monitoring system.
	 */
	public void start() {
		UserPreferenceManagerFactory factory = UserPreferenceManagerFactory.newInstance();
		addService(factory.newUserPreferenceManager());
		addService(new EventHandlerRegistry());
		
		ServiceLifecycleListener listener = new ServiceLifecycleListener();

		// Each key/value pair of the bundle named after this package plus ".dependencies" is
		// passed to addDependencyFor. This happens before the listener is registered and started.
		ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".dependencies");
		for (String key : Collections.list(bundle.getKeys())) {
			listener.addDependencyFor(key, bundle.getString(key));
		}
		addService(listener);
		addService(new AlarmNotificationService());

		// Runs after the alarm service is registered and before the "timing-monitor" scheduler is
		// added. IOException failures are only logged, so start carries on even without a cluster.
		joinCluster();

		addService(new DistributedScheduler("timing-monitor", 2));

		// Must run before addObservers, which fetches the recorder from the registry by
		// FS_RECORDER.
		startRecorder();
		addObservers();
	}

	/**
	 * Unregisters all monitor services and leaves the cluster.
	 */
	public void stop() {
		// removeService ignores names or classes with nothing registered, so stop also works after
		// a start that registered only part of the services.
		removeService(IMetricProcessor.class);
		removeService(FS_RECORDER);
		removeService(ServiceLifecycleListener.class);
		removeService(IEventHandlerRegistry.class);
		removeService("timing-monitor");
		leaveCluster();
		removeService(IAlarmNotificationService.class);
		removeService(IUserPreferenceManager.class);
	}

	/**
	 * Establishes a cluster using the provided details.
	 */
	@SuppressWarnings("resource")
	private void joinCluster() {
		// Declared outside the try so the finally block can close it.
		InputStream in = null;
		
		try {
			Properties properties = new Properties();
			File f = new File(ApplicationProperties.getInstance().getProperty("WorkflowApp.ConfigPath"), CLUSTER_PROPERTIES);
			// When the file is missing, the properties stay empty and ClusterConfiguration uses
			// its defaults: port 5712 and multicast discovery.
			if (f.exists()) {
				in = new FileInputStream(f);
				properties.load(in);
			}
			Config config = ClusterConfiguration.create(properties);
			try {
				Hazelcast.init(config);
			} catch (IllegalStateException e) {
				LOGGER.debug("Cluster is already active");
			}
			Cluster cluster = Hazelcast.getCluster();
			// Logs the socket address of each member leaving (warn) or joining (info).
			cluster.addMembershipListener(new MembershipListener() {
				
				@Override
				public void memberRemoved(MembershipEvent e) {
					LOGGER.warn(e.getMember().getInetSocketAddress());
				}
				
				@Override
				public void memberAdded(MembershipEvent e) {
					LOGGER.info(e.getMember().getInetSocketAddress());
				}
			});
		} catch (IOException e) {
			// Covers reading the file and ClusterConfiguration.create failing to find the local
			// address. In that case no init or listener happens.
			LOGGER.warn("Cannot join cluster", e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Terminates cluster membership.
	 */
	private void leaveCluster() {
		// Shuts down the default instance's lifecycle first, then every Hazelcast instance in this
		// JVM.
		Hazelcast.getLifecycleService().shutdown();
		Hazelcast.shutdownAll();
	}

	/**
	 * Registers the recorder as a service.
	 */
	private void startRecorder() {
		ISchedulerService<Void> pool = new Scheduler(SCHEDULER_NAME, 1, 1);
		// The temp directory is kept only if reading the application properties throws
		// IOException.
		String dir = System.getProperty("java.io.tmpdir");
		try {
			dir = ApplicationProperties.getInstance().getProperty("install.dir");
		} catch (IOException e) {
		}
		// For example, an install.dir of X gives X + separator + "stats".
		String path = dir + File.separator + STATS_DIR;
		// Publishes the stats directory as a system property under the watchpoint prefix.
		System.setProperty("com.sysavio.watchpoint.statsdir", path);
		addService(Recorders.toFileSystem(pool, FS_RECORDER));
		// Shares the pool and the stats directory with the recorder registered just above.
		addService(new ImageWriter(pool, new File(path)));
	}

	/**
	 * Hooks up observables to the recorder.
	 */
	private void addObservers() {
		// The cast assumes the service registered by startRecorder under FS_RECORDER implements
		// IRecorder.
		IRecorder recorder = (IRecorder) ServiceRegistry.getDefault().lookup(FS_RECORDER);
		addObserver(recorder, "java.lang:type=Threading", "ThreadCount");
		// The trailing ",*" matches every Page MBean regardless of its other key properties.
		addObserver(recorder, "com.sysavio.watchpoint:type=Page,*", "EWMA");
	}

	/**
	 * Hooks up a single observer. Adds to recordable metrics.
	 * @param recorder Back-end recorder
	 * @param name MBean name retrieval string
	 * @param attribute attribute to be retrieved from the mbean
	 */
	private void addObserver(IRecorder recorder, String name, String attribute) {
		try { 
			IObserver observer = Observers.localJMXObserver(name, attribute);
			recorder.addObserver(observer);
			// The observer's metric names are added to the MetricProcessor found in the registry.
			getService(MetricProcessor.class).addMetricNames(observer.getMetricNames());
		} catch (JMException e) {
			// Only JMException is caught, so a failing observer is skipped and the remaining ones
			// are still added.
			Logger.getLogger(Activator.class).warn(":(", e);
		}
	}

	/**
	 * Adds a new service.
	 * @param service monitoring strategy
	 */
	private void addService(Service service) {
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		// The service is already in the registry by the time its start method runs.
		service.start();
	}

	/**
	 * Returns a service by class type.
	 * @param clazz class type specifying the service
	 * @return the service if found, otherwise NULL
	 */
	private <T> T getService(Class<T> clazz) {
		// Unchecked cast of whatever lookup returns for the class.
		return (T) ServiceRegistry.getDefault().lookup(clazz);
	}

	/**
	 * Removes a service by class type.
	 * @param clazz class type specifying the service
	 */
	private void removeService(Class<? extends Service> clazz) {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		Service service = (Service) registry.lookup(clazz);
		if (service != null) {
			// Stopped first, then unregistered, the reverse of addService.
			service.stop();
			registry.unregister(service);
		}
	}

	/**
	 * Removes a service by name.
	 * @param name service name
	 */
	private void removeService(String name) {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		Service service = (Service) registry.lookup(name);
		if (service != null) {
			service.stop();
			registry.unregister(service);
		}
	}
}
