/*
 * Wires up and tears down the engine driver around a shared default ServiceRegistry. start
 * registers the EngineDriver singleton with the DefaultMediator and exposes ehcache through the
 * platform MBean server. It then registers and starts each driver service, builds the
 * ProcessManager, publishes it as the ProcessMonitor MBean and registers it last. stop unregisters
 * that MBean and detaches the driver from the mediator. It then stops and unregisters each
 * service, found by interface or, for the cache, by the name in the driver bundle, and finally
 * shuts down the ehcache CacheManager.
 */
package com.sysavio.workflow.driver.boot;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.licensing.LicenseKeyConstants;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.CacheService;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.command.buffer.DelayedCommandService;
import com.sysavio.workflow.driver.command.buffer.IDelayedCommandService;
import com.sysavio.workflow.driver.internal.DefaultProgressTrackingStrategy;
import com.sysavio.workflow.driver.internal.HibernatePersistenceService;
import com.sysavio.workflow.driver.internal.MessageQueueService;
import com.sysavio.workflow.driver.internal.ProcessManager;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.SearchService;
import com.sysavio.workflow.driver.search.TokenSearchService;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.driver.template.TemplateLoaderService;
import com.sysavio.workflow.driver.timer.ITimerService;
import com.sysavio.workflow.driver.timer.TimerManager;

import java.lang.management.ManagementFactory;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator {

	public static final String PROCESS_MONITOR_MBEAN_NAME = "com.sysavio.watchpoint:type=ProcessMonitor";
	
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(Activator.class);
	
	public void start() {
		// store reference to singleton instance
		EngineDriver driver = EngineDriver.getInstance();

		// get hibernate instance
		SessionFactory factory = HibernateUtil.getSessionFactory();
		
		// register the Engine Driver with the messaging API
		DefaultMediator.getInstance().register(driver);

		// load the driver properties
		ResourceBundle res = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");

		// enable management services for ehcache
		MBeanServer ehcacheMbeanServer = ManagementFactory.getPlatformMBeanServer();
		// The four flags ask ehcache to register MBeans for the CacheManager, its caches, their
		// configurations and their statistics.
		ManagementService.registerMBeans(CacheManager.getInstance(), ehcacheMbeanServer, true, true, true, true);
		
		// initialize the driver services
		addService(new DelayedCommandService());
		addService(new MessageQueueService());
		
		// get cache settings from bundle
		int size = Integer.parseInt(res.getString("driver.cache.size"));
		// The cache is registered under the name from "driver.cache.name", and stop reads the same
		// key to find it again. A missing key or a non-numeric "driver.cache.size" throws here and
		// ends start before any later service is added.
		addService(new CacheService(res.getString("driver.cache.name"), size));
		
		addService(new SearchService(factory));

		// template manager initialization
		Properties templateProperties = new Properties();
		// The template limit comes from the license; see getMaxTemplateCount for the unlimited and
		// zero cases.
		templateProperties.setProperty("template.max.count", Integer.toString(getMaxTemplateCount()));
		addService(new TemplateLoaderService(templateProperties, factory));
		addService(new TimerManager());
		addService(new TokenSearchService(factory));
		addService(new HibernatePersistenceService(factory));
		addService(new DefaultProgressTrackingStrategy());

		// The ProcessManager is built and registered directly rather than through addService, so
		// start() is not called on it here.
		ProcessManager service = new ProcessManager(new EngineDriverProperties());
		
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		// A failed MBean registration is only logged. Start continues and the ProcessManager is
		// still registered as a service, just without JMX monitoring.
		try {
			StandardMBean mbean = new StandardMBean(service, IProcessMonitor.class);
			mbs.registerMBean(mbean, new ObjectName(PROCESS_MONITOR_MBEAN_NAME));
		} catch (Exception e) {
			logger.warn("Registration of MBean failed, monitoring will not be available", e);
		}
		
		ServiceRegistry.getDefault().register(service.getServiceName(), service);

		logger.info("Driver initialized");
	}

	public void stop() {
		// The bundle is read again only to recover the cache name used at start.
		ResourceBundle res = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		try {
			// If start never registered the MBean, this throws and the failure is only logged, so
			// teardown still runs.
			mbs.unregisterMBean(new ObjectName(PROCESS_MONITOR_MBEAN_NAME));
		} catch (Exception e) {
			logger.warn("ProcessMonitor MBean unregistration failed");
		}
		
		// store reference to driver instance
		EngineDriver driver = EngineDriver.getInstance();

		// remove the driver from the messaging API
		DefaultMediator.getInstance().unregister(driver);

		// cleanup driver services
		removeService(IProgressTrackingStrategy.class);
		removeService(IPersistenceService.class);
		removeService(ITimerService.class);
		removeService(ITokenSearchService.class);
		removeService(IProcessSearchService.class);
		removeService(IProcessManagerService.class);
		// The cache service is found by its configured name rather than by interface.
		removeService(res.getString("driver.cache.name"));
		removeService(ITemplateLoaderService.class);
		removeService(IMessageQueueService.class);
		removeService(IDelayedCommandService.class);
		
		// shutdown cache manager
		CacheManager.getInstance().shutdown();

		logger.info("Driver destroyed");
	}
	
	/**
	 * Registers the service under its own service name before calling start(), so it is already in
	 * the registry while it starts.
	 */
	private void addService(Service service) {
		ServiceRegistry.getDefault().register(service.getServiceName(), service);
		service.start();
	}
	
	/**
	 * Does nothing when no service is registered for the interface. Otherwise the service is
	 * stopped before it is unregistered.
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
	 * Same as the class-based variant, but the lookup is by registered name.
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
	 * A license value of " 25 " is trimmed and gives 25, and a null or blank value keeps
	 * Integer.MAX_VALUE, meaning no limit. Any exception gives 0, whether the license lookup fails
	 * or the value is not a number such as "abc".
	 */
	private int getMaxTemplateCount() {
		int max = Integer.MAX_VALUE;
		
		try {
			String s = LicenseManager.getInstance().getObject(LicenseKeyConstants.TEMPLATES);
			
			if (s != null && s.trim().length() > 0) {
				max = Integer.parseInt(s.trim());
			}
			
		} catch (Exception e) {
			max = 0;
		}
		
		return max;
	}
}
