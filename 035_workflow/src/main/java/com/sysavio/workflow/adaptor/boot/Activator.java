/*
 * Starts and stops the adaptor plugin's services through the default ServiceRegistry in a fixed
 * order. start() brings up a command executor and builds the message offload queue under the
 * install directory on top of it. It then registers that queue as a named service, as a mediator
 * colleague and as a JMX MBean, starts the plugin manager, and finally starts the adaptor service
 * with the retry settings. stop() works roughly in reverse, so the offload queue is stopped before
 * the executor it was built on. The queue is registered directly, while the other services go
 * through addService, which registers and then starts them.
 */
package com.sysavio.workflow.adaptor.boot;

import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.internal.AdaptorService;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.queue.Queue;
import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.queue.provider.IQueueProvider;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.driver.message.queue.OffloadQueueProvider;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.internal.CommandExecutor;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.WatchPointPluginManager;
import com.sysavio.workflow.util.ApplicationProperties;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;

/**
 * Provides plugin lifecycle methods and controls the startup of services within this plugin.
 */
public class Activator {
    /**
     * start() registers under this name and stop() unregisters under it, so both must use the same
     * value.
     */
    private static final String MQ_MBEAN_NAME = "com.sysavio.watchpoint:type=Queue,name=mq";
    private static final String SETTING_GROUP = "com.sysavio.workflow.application";
    /**
     * Keys read from the SETTING_GROUP properties; when a key is absent the map lookup gives null,
     * and AdaptorService accepts that.
     */
    private static final String RETRY_SETTING_INTERVAL = "adaptor.retry.interval";
    private static final String RETRY_SETTING_MAX = "adaptor.retry.max";
    private static final Logger LOGGER = Logger.getLogger(Activator.class);
    /**
     * Start the plugin and its services.
     */
    public void start() {
        ServiceRegistry serviceRegistry = ServiceRegistry.getDefault();

        // we need a managed command executor for the offload queue.
        CommandExecutor commandExecutor = new CommandExecutor();
        // The executor is registered and started before the queue provider receives it.
        addService(commandExecutor);

        // create the Message Offload queue.
        String directory = getOffloadQueueDir();
        // getOffloadQueueDir throws a RuntimeException when the install directory cannot be read,
        // which aborts start() after the executor is already running.
        IQueueProvider<WorkflowMessage> queueProvider = new OffloadQueueProvider<WorkflowMessage>(
                commandExecutor, directory);
        Queue<WorkflowMessage> queue = queueProvider.createQueue();
        // The queue is used through Service, IColleague and IQueueMonitor, so the type the
        // provider creates must implement all three or a cast throws ClassCastException.
        Service queueService = (Service) queue;
        // stop() finds the queue again by the literal name "com.sysavio.workflow.mq", so this
        // service name must match it or the queue is never stopped.
        serviceRegistry.register(queueService.getServiceName(), queueService);

        // add the queue as a colleague to listen for system events.
        DefaultMediator.getInstance().register((IColleague) IColleague.class.cast(queue));

        MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();

        // A registration failure, for example an MBean left registered under the same name, is
        // only logged and startup continues without queue monitoring.
        try {
            StandardMBean mbean = new StandardMBean(((IQueueMonitor) queue), IQueueMonitor.class);
            beanServer.registerMBean(mbean, new ObjectName(MQ_MBEAN_NAME));
        } catch (Exception e) {
            LOGGER.warn("Message offload queue monitoring will not be available", e);
        }

        // start the WatchPoint PluginManager.
        final PluginManager pluginManager = Platform.getPlatform().getPluginManager();
        // Started before the adaptor service, whose start() looks up a PluginManagement service in
        // the registry.
        addService(new WatchPointPluginManager(pluginManager, Integer.MAX_VALUE));

        // start the Adaptor Service.
        String retryInterval = null;
        // Both values stay null when there is no settings provider.
        String retryCount = null;

        // get the settings for the adaptor retry properties.
        ISettingsProvider settingsProvider = (new SettingsPluginLoader()).createSettingsProvider();
        if (settingsProvider != null) {
            Map<String, String> properties = settingsProvider.getProperties(SETTING_GROUP);
            retryInterval = properties.get(RETRY_SETTING_INTERVAL);
            retryCount = properties.get(RETRY_SETTING_MAX);
        }
        // Started last, after the plugin manager and queue are in place.
        addService(new AdaptorService(retryInterval, retryCount));
    }

    /**
     * Stop the plugin and its services.
     */
    public void stop() {
        // The adaptor service and plugin manager are removed first, in the reverse of their start
        // order.
        removeService(IAdaptorService.class);
        removeService(PluginManagement.class);

        MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();

        try {
            // Fails, and is only logged, when start() could not register the MBean.
            beanServer.unregisterMBean(new ObjectName(MQ_MBEAN_NAME));
        } catch (Exception e) {
            LOGGER.warn("Message offload queue MBean unregistration failed");
        }

        ServiceRegistry serviceRegistry = ServiceRegistry.getDefault();
        // remove the offload queue.
        Service queueService = serviceRegistry.lookup("com.sysavio.workflow.mq");
        if (queueService != null) {
            // The queue is taken off the mediator before it is stopped, so no further system
            // events reach it.
            DefaultMediator.getInstance().unregister((IColleague) IColleague.class.cast(queueService));
            queueService.stop();
            serviceRegistry.unregister(queueService);
        }

        // The executor is removed only after the queue that uses it has been stopped.
        removeService(CommandExecutor.class);
    }

    /**
     * Any failure reading the property is rethrown unchecked with a clear message.
     */
    private String getOffloadQueueDir() {
        String directory = null;

        try {
            directory = ApplicationProperties.getInstance().getProperty("install.dir");
        } catch (Exception e) {
            throw new RuntimeException("Application install directory is not configured", e);
        }
        return directory;
    }

    /**
     * Registers before starting, so the service can be looked up while its start() runs.
     */
    private void addService(Service service) {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        registry.register(service.getServiceName(), service);
        service.start();
    }

    /**
     * Does nothing when the class has no registered service, so stop() tolerates a partial start.
     */
    private void removeService(Class<? extends Service> serviceClass) {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = registry.lookup(serviceClass);

        if (service != null) {
            service.stop();
            registry.unregister(service);
        }
    }
}
