/*
 * Boots and tears down the process execution runtime. start registers the engine driver with the
 * mediator, then creates each service, registers it in the default ServiceRegistry and starts it.
 * The order matters because later steps look up earlier ones: the one-shot scheduler must exist
 * before getProperties runs, and the ProcessManager is built from the merged properties and the
 * license limit. History logging follows, and only the cluster master recovers processes. stop
 * detaches the membership listener, removes the history services and MBeans, then removes the
 * remaining services roughly in reverse order; the static listener field is shared between the
 * two.
 */
package com.sysavio.workflow.driver.boot;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.Cluster;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.internal.CompositeCache;
import com.sysavio.workflow.core.service.internal.DistributedCache;
import com.sysavio.workflow.core.service.internal.DistributedQueueService;
import com.sysavio.workflow.core.service.internal.DistributedScheduler;
import com.sysavio.workflow.core.service.internal.RecoverableDistributedScheduler;
import com.sysavio.workflow.core.service.queue.IDistributedQueueService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.NodeLogListener;
import com.sysavio.workflow.driver.command.buffer.DelayedCommandService;
import com.sysavio.workflow.driver.command.buffer.IDelayedCommandService;
import com.sysavio.workflow.driver.internal.DefaultProgressTrackingStrategy;
import com.sysavio.workflow.driver.internal.HibernatePersistenceService;
import com.sysavio.workflow.driver.internal.MessageQueueService;
import com.sysavio.workflow.driver.internal.ProcessManager;
import com.sysavio.workflow.driver.internal.TaskCompletionService;
import com.sysavio.workflow.driver.internal.callable.ReadClusterProperties;
import com.sysavio.workflow.driver.internal.monitor.GenericAlarmNotificationProvider;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.monitor.IStatistics;
import com.sysavio.workflow.driver.search.TokenSearchService;
import com.sysavio.workflow.driver.search.elasticsearch.WFSElasticSearchService;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.service.ITaskCompletionService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.driver.template.TemplateLoaderService;
import com.sysavio.workflow.driver.timer.ITimerService;
import com.sysavio.workflow.driver.timer.TimerManager;
import com.sysavio.workflow.log.LogSyncService;
import com.sysavio.workflow.log.LogZipService;
import com.sysavio.workflow.log.WorkflowLogManager;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;
import com.sysavio.workflow.monitor.event.IEventHandlerRegistry;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.jbpm.JbpmConfiguration;
import org.jbpm.configuration.ObjectFactoryImpl;
import org.jbpm.configuration.ObjectFactoryParser;
import org.jbpm.configuration.ObjectInfo;
import org.jbpm.util.ClassLoaderUtil;
import org.jbpm.util.XmlUtil;
import org.w3c.dom.Element;

public class Activator {
	/**
	 * JMX names for the three statistics views that registerMBeans publishes and stop unregisters;
	 * both methods must use the same strings.
	 */
	private static final String PROCESS_MONITOR_MBEAN_NAME = "com.sysavio.watchpoint:type=ProcessMonitor,name=Cumulative";
	private static final String PROCESS_MONITOR_CURRENT_MBEAN_NAME = "com.sysavio.watchpoint:type=ProcessMonitor,name=Current";
	private static final String PROCESS_MONITOR_TOKENS_MBEAN_NAME = "com.sysavio.watchpoint:type=ProcessMonitor,name=CurrentBranched";
	/**
	 * Plugin id and extension point id that getLicenseProvider searches for a license provider
	 * implementation.
	 */
	private static final String LICENSE_PLUGIN = "com.sysavio.workflow.license";
	private static final String LICENSE_PROVIDER_EXTENSION_POINT = "licenseProvider";
	private static final Logger LOGGER = Logger.getLogger(Activator.class);
	/**
	 * Static so stop can detach the listener that setupHistoryLogging attached; null when none is
	 * attached.
	 */
	private static MembershipListener membershipListener;

	public void start() {
		// Runs first so the jBPM object factory holds the variable mapping entries before any
		// service is started.
		initializeJbpmTypes();
		// Reads driver.properties from this package as a resource bundle for the cache and message
		// pool defaults; a missing key makes getString throw MissingResourceException and aborts
		// start.
		ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");

		EngineDriver driver = EngineDriver.getInstance();
		DefaultMediator.getInstance().register(driver);

		IEventHandlerRegistry handlers = getService(IEventHandlerRegistry.class);
		
		handlers.registerEventHandler(new NodeLogListener());

		addService(new DistributedCache("Delete Template Cache"));
		// A non-numeric cache size makes parseInt throw and aborts start.
		int size = Integer.parseInt(bundle.getString("driver.cache.size"));
		addService(new CompositeCache(bundle.getString("driver.cache.name"), size));
		SessionFactory factory = HibernateUtil.getSessionFactory();
		addService(new WFSElasticSearchService(factory));
		Properties properties = new Properties();
		// Gives the template loader a count limit of Integer.MAX_VALUE.
		properties.setProperty("template.max.count", Integer.toString(Integer.MAX_VALUE));
		addService(new TemplateLoaderService(properties, factory));
		addService(new TokenSearchService(factory));
		addService(new HibernatePersistenceService(factory));

		addService(new RecoverableDistributedScheduler("distributed-scheduler", 4));
		// Must be registered before getProperties is called below, because on non-master nodes it
		// looks this scheduler up by name.
		addService(new DistributedScheduler("one-shot-distributed-scheduler", 8));
		addService(new TaskCompletionService());
		addService(new TimerManager());
		addService(new DelayedCommandService());
		addService(new DistributedQueueService("distributed-queue"));
		addService(new MessageQueueService());
		addService(new DefaultProgressTrackingStrategy());
		int core = Integer.parseInt(bundle.getString("messages.pool.size"));
		int max = Integer.parseInt(bundle.getString("messages.pool.max"));
		Properties props = getProperties();
		// A numeric pool.size fixes both core and max to that value, so pool.size=12 gives a 12/12
		// pool. When it is absent, parseInt(null) throws NumberFormatException and the bundle
		// values stay.
		try	{
			core = Integer.parseInt(props.getProperty("pool.size"));
			max = core;
		}
		catch (NumberFormatException e) {
		}
		addService(new Scheduler("message-thread", core, max));

		// Defaults to no creation limit. Any failure reading the license keeps Integer.MAX_VALUE,
		// including a null provider from getLicenseProvider or a non-numeric value.
		int limit = Integer.MAX_VALUE;
		try {
			limit = Integer.parseInt(getLicenseProvider().getProperty(ILicenseProvider.LIMIT_SETTING));
		}
		catch (Exception e) {
			LOGGER.debug("Failed to read license", e);
		}
		// Passed to ProcessManager in the same Properties object that later supplies the history
		// settings.
		props.setProperty("create.limit", String.valueOf(limit));
		IProcessManagerService service = new ProcessManager(props);
		// The MBeans come from the service's statistics and are registered before the service is
		// registered and started.
		registerMBeans(service);
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		service.start();
		
        // register default notification
        getService(IAlarmNotificationService.class).addProvider(new GenericAlarmNotificationProvider());
		// Runs after the ProcessManager starts; it throws RuntimeException when the install
		// directory can't be read.
		setupHistoryLogging(props, factory);
		// Only the cluster master recovers; other nodes skip recovery.
		if (Cluster.isMaster()) {
			service.recover();
		}
	}

	public void stop() {
		// Detached first so that a member leaving during shutdown cannot re-register the sync and
		// zip services.
		if (membershipListener != null) {
			Hazelcast.getCluster().removeMembershipListener(membershipListener);
			membershipListener = null;
		}
		// removeService ignores services that were never registered, which is the case for
		// LogSyncService and LogZipService on non-master nodes.
		removeService(LogSyncService.class);
		removeService(WorkflowLogService.class);
		removeService(WorkflowLogManager.class);
		removeService(LogZipService.class);
		
		ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// All three unregistrations share one try, so any failure is logged once as a warning and
		// shutdown continues.
		try {
			server.unregisterMBean(new ObjectName(PROCESS_MONITOR_MBEAN_NAME));
			server.unregisterMBean(new ObjectName(PROCESS_MONITOR_CURRENT_MBEAN_NAME));
			server.unregisterMBean(new ObjectName(PROCESS_MONITOR_TOKENS_MBEAN_NAME));
		}
		catch (Exception e) {
			LOGGER.warn("ProcessMonitor MBean unregistration failed");
		}
		EngineDriver driver = EngineDriver.getInstance();
		DefaultMediator.getInstance().unregister(driver);

		// The remaining services are removed roughly in reverse start order, by interface type or
		// by the name they were registered under.
		removeService(IProcessManagerService.class);
		removeService(IProgressTrackingStrategy.class);
		removeService(ITimerService.class);
		removeService(IMessageQueueService.class);
		removeService(IDistributedQueueService.class);
		removeService(IDelayedCommandService.class);
		removeService("message-thread");
		removeService(ITaskCompletionService.class);
		removeService("one-shot-distributed-scheduler");
		removeService("distributed-scheduler");
		removeService(ITemplateLoaderService.class);
		removeService(IPersistenceService.class);
		removeService(ITokenSearchService.class);
		removeService(IProcessSearchService.class);
		removeService(bundle.getString("driver.cache.name"));
		removeService("Delete Template Cache");
		LOGGER.info("Process execution runtime destroyed");
	}

	/**
	 * Registers before starting, so the service can already be found in the registry while its
	 * start runs.
	 */
	private void addService(Service service) {
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		service.start();
	}
	
	/**
	 * Unchecked cast of the registry lookup; the result can be null, and setupHistorySync tests
	 * for that.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getService(Class<T> clazz) {
		return (T) ServiceRegistry.getDefault().lookup(clazz);
	}

	/**
	 * Looks up by type, stops, then unregisters; an absent service is a no-op, so stop also works
	 * after a partial start.
	 */
	private void removeService(Class<? extends Service> clazz) {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		Service service = (Service) registry.lookup(clazz);
		if (service != null) {
			service.stop();
			registry.unregister(service);
		}
	}

	/**
	 * Same as the type variant, for services registered under a plain name such as the schedulers
	 * and caches.
	 */
	private void removeService(String name) {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		Service service = registry.lookup(name);
		if (service != null) {
			service.stop();
			registry.unregister(service);
		}
	}
	
	/**
	 * Returns a provider built from the first available extension, created through its plugin's
	 * class loader with a no-argument constructor. Returns null when the extension point can't be
	 * read, when it has no extensions, or when the class can't be instantiated.
	 */
	private ILicenseProvider getLicenseProvider() {
		PluginManager pluginManager = Platform.getPlatform().getPluginManager();
		ExtensionPoint point = null;
		try {
			point = pluginManager.getRegistry().getExtensionPoint(LICENSE_PLUGIN, LICENSE_PROVIDER_EXTENSION_POINT);
		} catch (Exception e) {
			LOGGER.warn("Error loading plugin: " + LICENSE_PLUGIN, e);
			return null;
		}
		if (point.getAvailableExtensions().isEmpty()) {
			return null;
		}
		Extension extension = (Extension) point.getAvailableExtensions().iterator().next();
		String className = extension.getParameter("class").valueAsString();
		PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
		try {
			return (ILicenseProvider) pluginManager.getPluginClassLoader(desc).loadClass(className).newInstance();
		} 
		catch (Exception e) {
			LOGGER.warn("Error loading license provider: " + className, e);
			return null;
		}
	}
	
	/**
	 * Creates the history directory, starts the log service and manager, and then runs sync setup.
	 * It also attaches a listener that retries sync setup whenever a member leaves, so a node that
	 * becomes master afterwards can start those services.
	 */
	private void setupHistoryLogging(Properties props, SessionFactory factory) {
		String dir = getHistoryDirectory();
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		// Defaults are in seconds: 6 hours = 21600 for archiving and 30 days = 2592000 for
		// retention. Entries in props override them and must parse as long.
		Long archivingPeriod = getProperty(props, "history.archiving.period", TimeUnit.HOURS.toSeconds(6));
		Long retentionWindow = getProperty(props, "history.retention.period", TimeUnit.DAYS.toSeconds(30));
		// The long result is narrowed to int; the default is 5 threads.
		int threads = (int) getProperty(props, "com.sysavio.workflow.logger.threadPool.size", 5);
		addService(new WorkflowLogService(factory, dir, archivingPeriod, retentionWindow, threads));
		addService(new WorkflowLogManager(factory));
		setupHistorySync(props, dir);
		membershipListener = new MembershipListener() {
			@Override
			public void memberAdded(MembershipEvent e) {
			}
			
			@Override
			public void memberRemoved(MembershipEvent e) {
				setupHistorySync(props, dir);
			}
		};
		Hazelcast.getCluster().addMembershipListener(membershipListener);
	}
	
	/**
	 * On the master, starts garbage collection on the log service and adds the sync and zip
	 * services. Returns early on non-master nodes, or when both services are already registered,
	 * so repeated calls from the listener don't add them again.
	 */
	private void setupHistorySync(Properties props, String dir) {
		if (!Cluster.isMaster()) {
			return;
		}
		if (getService(LogSyncService.class) != null) {
			if (getService(LogZipService.class) != null ) {
				return;
			}
		}
		((WorkflowLogService)ServiceRegistry.getDefault().lookup(WorkflowLogService.class)).startGCOnMaster();
		// Both the sync period and the compress period default to 1 hour = 3600 seconds.
		Long syncPeriod = getProperty(props, "history.sync.period", TimeUnit.HOURS.toSeconds(1));
		addService(new LogSyncService(HibernateUtil.getSessionFactory(), dir, syncPeriod));
		Long compressPeriod = getProperty(props, "history.compress.period", TimeUnit.HOURS.toSeconds(1));
		addService(new LogZipService(HibernateUtil.getSessionFactory(), dir, compressPeriod));
	}

	/**
	 * Publishes the cumulative, current-process and per-token statistics as standard MBeans under
	 * the IProcessMonitor interface. Any failure is logged and startup continues without
	 * monitoring.
	 */
	private void registerMBeans(IProcessManagerService service) {
		IStatistics statistics = service.getStatistics();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try	{
			StandardMBean mbean = new StandardMBean(statistics.getCumulativeStatistics(), IProcessMonitor.class);
			server.registerMBean(mbean, new ObjectName(PROCESS_MONITOR_MBEAN_NAME));
			mbean = new StandardMBean(statistics.getProcessStatistics(), IProcessMonitor.class);
			server.registerMBean(mbean, new ObjectName(PROCESS_MONITOR_CURRENT_MBEAN_NAME));
			mbean = new StandardMBean(statistics.getTokenStatistics(), IProcessMonitor.class);
			server.registerMBean(mbean, new ObjectName(PROCESS_MONITOR_TOKENS_MBEAN_NAME));
		}
		catch (Exception e) {
			LOGGER.warn("Registration of MBean failed, monitoring will not be available", e);
		}
	}

	/**
	 * Reads the varmapping resource named in the jBPM configuration, parses its list element into
	 * object info and adds it to the shared jBPM object factory; errors while closing the stream
	 * are ignored.
	 */
	private void initializeJbpmTypes() {
		String resource = JbpmConfiguration.Configs.getString("resource.varmapping");
		InputStream is = ClassLoaderUtil.getStream(resource);
		Element rootElement = XmlUtil.parseXmlInputStream(is).getDocumentElement();
		ObjectInfo oi = new ObjectFactoryParser().parse(XmlUtil.element(rootElement, "list"));
		ObjectFactoryImpl of = (ObjectFactoryImpl) JbpmConfiguration.Configs.getObjectFactory();
		of.addObjectInfo(oi);
		try {
			is.close();
		}
		catch (IOException e) {
		}
	}
	
	/**
	 * Builds install.dir + "/history/process/"; a failure reading the application properties is
	 * rethrown as RuntimeException.
	 */
	private String getHistoryDirectory() {
		try {
			return ApplicationProperties.getInstance().getProperty("install.dir") + "/history/process/";
		} 
		catch (InvalidPropertiesFormatException e) {
			throw new RuntimeException(e);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads name as a long and falls back to value, so an absent history.sync.period gives 3600. A
	 * non-numeric entry throws NumberFormatException.
	 */
	private long getProperty(Properties props, String name, long value) {
		return Long.valueOf(props.getProperty(name, String.valueOf(value)));
	}
	
	/**
	 * On the master, returns the local EngineDriverProperties. Elsewhere it runs
	 * ReadClusterProperties through the one-shot scheduler, waits up to 30 seconds, copies each
	 * returned entry over the local one and persists the result with store. On timeout or any
	 * failure it logs and returns the local values, possibly with some entries already copied.
	 */
	@SuppressWarnings("unchecked")
	private Properties getProperties() {
		EngineDriverProperties props = new EngineDriverProperties();
		if (Cluster.isMaster()) {
			return props;
		}
		ISchedulerService<Properties> scheduler = (ISchedulerService<Properties>) ServiceRegistry.getDefault().lookup("one-shot-distributed-scheduler");
		Future<Properties> future = scheduler.schedule(new ReadClusterProperties());
		Properties properties = new Properties();
		try {
			properties = future.get(30, TimeUnit.SECONDS);
			
		    // initialize additional cluster values if any and make them available to driver
	        for (Object name : properties.keySet()) {
	        	props.put(name, properties.get(name));
	        	LOGGER.debug(name + "=" + properties.get(name));
	        }
	        props.store();
		}
		catch (Exception e) {
			LOGGER.warn("Failed to get properties from master", e);
		}
		return props;
	}
}
