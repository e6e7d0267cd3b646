/*
 * Builds and tears down the workflow execution runtime. start() loads extra jBPM variable mappings
 * and wires the event bus, then creates the services one after another; addService registers and
 * starts each one in the default ServiceRegistry, so later steps can look up earlier ones by class
 * or by name. Properties are gathered locally and, on a member that is not the cluster master,
 * merged with those read from the master. Consuming work-order messages, and process recovery on
 * the master, wait until the template loader has filled its cache. stop() removes services by
 * class or name, stops the RabbitMQ service and closes the Elasticsearch client held in static
 * fields, and unregisters the MBeans.
 */
package com.sysavio.workflow.driver.boot;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.IDistributedSchedulerService;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.neptune.es.CmsTransportClient;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.internal.DistributedCache;
import com.sysavio.workflow.core.service.internal.DistributedQueueService;
import com.sysavio.workflow.core.service.internal.DistributedScheduler;
import com.sysavio.workflow.core.service.internal.RecoverableDistributedScheduler;
import com.sysavio.workflow.core.service.queue.IDistributedQueueService;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.ILogWriter;
import com.sysavio.workflow.driver.NodeLogListener;
import com.sysavio.workflow.driver.command.buffer.DelayedCommandService;
import com.sysavio.workflow.driver.command.buffer.IDelayedCommandService;
import com.sysavio.workflow.driver.internal.ConvertorFactory;
import com.sysavio.workflow.driver.internal.DefaultProgressTrackingStrategy;
import com.sysavio.workflow.driver.internal.IWorkOrderLoader;
import com.sysavio.workflow.driver.internal.IdGeneratorFactory;
import com.sysavio.workflow.driver.internal.IncomingMessageService;
import com.sysavio.workflow.driver.internal.LogElasticsearchWriterService;
import com.sysavio.workflow.driver.internal.MessageScheduler;
import com.sysavio.workflow.driver.internal.PersistenceServiceFactory;
import com.sysavio.workflow.driver.internal.ProcessManager;
import com.sysavio.workflow.driver.internal.ProcessPersistenceService;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.internal.TaskCompletionService;
import com.sysavio.workflow.driver.internal.WorkOrderLoader;
import com.sysavio.workflow.driver.internal.callable.ReadClusterProperties;
import com.sysavio.workflow.driver.internal.monitor.ExecutionTimeMonitor;
import com.sysavio.workflow.driver.internal.monitor.GenericAlarmNotificationProvider;
import com.sysavio.workflow.driver.internal.monitor.ScheduledMetricLogWriter;
import com.sysavio.workflow.driver.message.config.AsyncMessageMQConfiguration;
import com.sysavio.workflow.driver.message.config.WorkOrderArchiveConfiguration;
import com.sysavio.workflow.driver.message.config.WorkflowCreationConsumerConfiguration;
import com.sysavio.workflow.driver.message.queue.FileMessageConsumerFactory;
import com.sysavio.workflow.driver.message.queue.IFileMessageConsumer;
import com.sysavio.workflow.driver.message.queue.WorkOrderMessageConsumer;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.monitor.IStatistics;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
import com.sysavio.workflow.driver.process.WorkflowProcessCacheWrapperFactory;
import com.sysavio.workflow.driver.process.archived.IWorkOrderArchiveService;
import com.sysavio.workflow.driver.search.TokenSearchService;
import com.sysavio.workflow.driver.search.elasticsearch.WFSElasticSearchService;
import com.sysavio.workflow.driver.search.event.ProcessGUIPartialUpdateEvent;
import com.sysavio.workflow.driver.search.event.ProcessPersistEvent;
import com.sysavio.workflow.driver.search.event.ProcessPersistEventThreadAssigner;
import com.sysavio.workflow.driver.service.IIncomingMessageService;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.driver.service.ITaskCompletionService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.service.ITokenSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.driver.template.TemplateCache;
import com.sysavio.workflow.driver.template.TemplateLoaderService;
import com.sysavio.workflow.driver.template.coder.TemplateCoderFactory;
import com.sysavio.workflow.driver.timer.ITimerService;
import com.sysavio.workflow.driver.timer.TimerManager;
import com.sysavio.workflow.exe.email.EmailServiceSettingUpdateListener;
import com.sysavio.workflow.exe.email.IEmailService;
import com.sysavio.workflow.exe.email.SimpleEmailService;
import com.sysavio.workflow.i18n.I18nService;
import com.sysavio.workflow.i18n.I18nServiceImpl;
import com.sysavio.workflow.log.LogConverterService;
import com.sysavio.workflow.log.LogSyncService;
import com.sysavio.workflow.log.WorkflowLogService;
import com.sysavio.workflow.message.command.internal.CommandExecutor;
import com.sysavio.workflow.message.config.WorkflowCreationConfiguration;
import com.sysavio.workflow.message.producer.ArchiveMessageProducer;
import com.sysavio.workflow.message.producer.MessageProducer;
import com.sysavio.workflow.monitor.Observers;
import com.sysavio.workflow.monitor.core.IRecorder;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;
import com.sysavio.workflow.monitor.event.IEventHandlerRegistry;
import com.sysavio.workflow.process.ratelimiter.IRateLimiterFactory;
import com.sysavio.workflow.process.ratelimiter.RateLimiterFactory;
import com.sysavio.workflow.settings.ArchiveMessageProducerSettingUpdateListener;
import com.sysavio.workflow.settings.DateFormatUpdateListener;
import com.sysavio.workflow.settings.LicenseSettingUpdateListener;
import com.sysavio.workflow.settings.RabbitMqSettingUpdateListener;
import com.sysavio.workflow.settings.RateLimiterSettingUpdateListener;
import com.sysavio.workflow.settings.RemoteSettingsUpdateNotificationService;
import com.sysavio.workflow.settings.ResourceSystemIdUpdateListener;
import com.sysavio.workflow.settings.WorkOrderByPassingExchangeRebindingService;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.LicenseProviderFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.client.transport.TransportClient;
import org.hibernate.SessionFactory;
import org.jbpm.JbpmConfiguration;
import org.jbpm.configuration.ObjectFactoryImpl;
import org.jbpm.configuration.ObjectFactoryParser;
import org.jbpm.configuration.ObjectInfo;
import org.jbpm.util.ClassLoaderUtil;
import org.jbpm.util.XmlUtil;
import org.w3c.dom.Element;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator {

    /**
     * The three ProcessMonitor MBean names are shared by registerMBeans and stop, so the same
     * ObjectName is unregistered as was registered; registering a name that already exists throws,
     * and registerMBeans catches and logs that.
     */
    private static final String PROCESS_MONITOR_MBEAN_NAME = "com.sysavio.watchpoint:type=ProcessMonitor,name=Cumulative";

    private static final String PROCESS_MONITOR_CURRENT_MBEAN_NAME = "com.sysavio.watchpoint:type=ProcessMonitor,name=Current";

    private static final String PROCESS_MONITOR_TOKENS_MBEAN_NAME = "com.sysavio.watchpoint:type=ProcessMonitor,name=CurrentBranched";

    /**
     * Registry name of the anonymous async-response service; stop removes it by this string
     * because an anonymous class has no type to look it up by.
     */
    private static final String ASYNC_RESPONSE_CONSUMER_SERVICE_NAME = "Async Response Consumer";

    private static final Logger LOGGER = Logger.getLogger(Activator.class);

    /**
     * The RabbitMQ service of the work-order messages, with their consumer. No registered service
     * owns it, and the Platform stops a new instance of this class, so stop() reaches it here.
     */
    private static RabbitMQService mqComponentService;

    /**
     * Filled lazily by getClusterService; as an instance field it is looked up again by each new
     * instance of this class.
     */
    private IClusterService clusterService;
    /**
     * Static like mqComponentService, so stop on any instance can close it; set in
     * setupHistoryLogging and read again by the membership listener, and null if start never got
     * that far.
     */
    private static CmsTransportClient esClient;

    /**
     * Registration of the cluster membership listener added in setupHistoryLogging; removed in
     * stop.
     */
    private static String historySyncListenerId;

    //used to initialize the process execution runtime
    public void start() {

        // Runs before any service is built, so the jBPM object factory already holds the added
        // variable types when the convertor and persistence services are created.
        initializeJbpmTypes();

        // The bundle is the package name plus ".driver"; getBundle throws MissingResourceException
        // if it is absent, which aborts start before any service is added.
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");
        Configuration configuration = Configuration.build(bundle);

        addEventBus();

        // IEventHandlerRegistry is looked up here, not added, so it must already be registered
        // before start runs; a null lookup ends start with a NullPointerException.
        IEventHandlerRegistry handlers = getService(IEventHandlerRegistry.class);
        handlers.registerEventHandler(new NodeLogListener());
        handlers.registerEventHandler(new ExecutionTimeMonitor());

        // The template cache is registered before the template service because
        // createTemplateService receives this same instance.
        TemplateCache templateCache = TemplateCache.createTemplateCache();
        addService(templateCache);

        addService(new DistributedCache("Delete Template Cache"));

        // One Hibernate session factory is shared by the id generator, convertor, persistence,
        // search and template services, and later by history logging.
        SessionFactory factory = HibernateUtil.getSessionFactory();
        IdGeneratorFactory.setSessionFactory(factory);
        addService(IdGeneratorFactory.createCustomTokenIdGenerator());
        WorkflowProcessCacheWrapperFactory.activateDefaultCoder(ConvertorFactory.createProcessConvertor(factory));
        String cacheName = bundle.getString("driver.cache.name");
        // Falls back to 50 entries when driver.cache.size is not in the bundle; the cache name has
        // no default, so a missing driver.cache.name key throws.
        int size = configuration.getInteger("driver.cache.size", 50);
        addService(new WorkflowProcessCache(cacheName, size));
        // Created here but registered only after the loader and search services, which receive it
        // through their constructors rather than through the registry.
        ProcessPersistenceService processPersistenceService = PersistenceServiceFactory
                .createPersistenceService(factory);

        IWorkOrderLoader workOrderLoader = new WorkOrderLoader(processPersistenceService);
        addService(workOrderLoader);
        addService(new WFSElasticSearchService(factory, workOrderLoader));
        addService(new TemplateCoderFactory());
        ITemplateService templateService = PersistenceServiceFactory.createTemplateService(factory, templateCache);
        addService(templateService);
        // Kept in a local variable because later steps attach post-load tasks to this loader.
        TemplateLoaderService templateLoaderService = new TemplateLoaderService(10000, templateService);
        addService(templateLoaderService);
        addService(new TokenSearchService(factory));
        addService(processPersistenceService);
        
        addService(new SimpleEmailService());
        // stop removes both schedulers by these same name strings, and getProperties looks up the
        // one-shot scheduler by name, so it has to be registered before getProperties is called.
        addService(new RecoverableDistributedScheduler("distributed-scheduler", 6));
        addService(new DistributedScheduler("one-shot-distributed-scheduler", 8));
        addService(new TaskCompletionService());
        addService(new TimerManager());
        addService(new DelayedCommandService());
        addService(new DistributedQueueService("distributed-queue"));
        addService(new IncomingMessageService());
        addService(new DefaultProgressTrackingStrategy());
        addService(PersistenceServiceFactory.createWorkOrderArchiveService(factory));

        // Needs the cluster service and the one-shot scheduler already registered, because a
        // member that is not master asks the master for its properties.
        Properties props = getProperties();
        addGlobalScheduleService(configuration, props);

        // The process manager receives the merged properties, so it must start after getProperties
        // has returned.
        startProcessManager(props);
        addRateLimiterFactoryService();

        addMessageQueueService(templateLoaderService);
        // Must follow startProcessManager, because addRecoveryJob asks ServiceLookup for the
        // process manager's recovery job.
        addRecoveryJob(templateLoaderService);
        addService(FileMessageConsumerFactory.create());
        // The alarm notification service is not added here, so it has to be registered before
        // start runs.
        getService(IAlarmNotificationService.class).addProvider(new GenericAlarmNotificationProvider());

        setupHistoryLogging(props, factory);

        addService(ScheduledMetricLogWriter.getInstance());

        // Comes after addRateLimiterFactoryService and addMessageQueueService; it pushes the
        // current application settings to the rate limiter and RabbitMQ listeners straight away.
        addNeptuneSettingUpdateNotificationService();

        addService(new I18nServiceImpl());
    }

    /**
     * Pool sizes start from the bundle (defaults 50 and 100) and pool.size from the properties
     * overrides the core size. Example: bundle size 50 and max 100 with pool.size=120 gives core
     * 120, and max is raised to 120; without pool.size, core stays 50 and max 100.
     */
    private void addGlobalScheduleService(Configuration configuration, Properties props) {
        int core = configuration.getInteger("messages.pool.size", 50);
        int max = configuration.getInteger("messages.pool.max", 100);
        core = Configuration.build(props).getInteger("pool.size", core);
        // Keeps the maximum from ever falling below the core size.
        max = (core > max) ? core : max;
        final MessageScheduler messageThreadPool = new MessageScheduler(core, max);
        addService(messageThreadPool);
    }

    private void addEventBus() {
        // The engine driver is registered on the mediator so it receives events, and stop
        // unregisters the same singleton.
        EngineDriver driver = EngineDriver.getInstance();
        IMediator eventBus = DefaultMediator.getInstance();
        //register engine driver to the event bus
        eventBus.register(driver);
        // Persist and GUI partial-update events go through a separate event scheduler, and
        // ProcessPersistEventThreadAssigner picks the thread for each event.
        eventBus.createEventScheduler(1, new ProcessPersistEventThreadAssigner(), new Class[] {
                ProcessPersistEvent.class, ProcessGUIPartialUpdateEvent.class
        });
    }


    /**
     * Every listener is added before addService starts the service. Only the rate limiter and
     * RabbitMQ listeners are primed with the current settings; the others react only to later
     * updates.
     */
    private void addNeptuneSettingUpdateNotificationService() {
        final RemoteSettingsUpdateNotificationService service = new RemoteSettingsUpdateNotificationService();
      
		service.addUpdateListener(new DateFormatUpdateListener());
		service.addUpdateListener(new LicenseSettingUpdateListener());
		service.addUpdateListener(new EmailServiceSettingUpdateListener());
		service.addUpdateListener(new ResourceSystemIdUpdateListener());
		
		final RateLimiterSettingUpdateListener rateLimiterListener = new RateLimiterSettingUpdateListener();
		service.addUpdateListener(rateLimiterListener);
		
		final RabbitMqSettingUpdateListener rabbitMqSettingUpdateListener = new RabbitMqSettingUpdateListener();
		service.addUpdateListener(rabbitMqSettingUpdateListener);
		
		final ArchiveMessageProducerSettingUpdateListener archiveSettingUpdateListener = new ArchiveMessageProducerSettingUpdateListener();
		service.addUpdateListener(archiveSettingUpdateListener);
		
		// Query setting provider
		final ISettingsProvider settingsProvider = new SettingsPluginLoader().createSettingsProvider();
		// With no settings provider the two listeners get no initial state and keep whatever their
		// services already hold.
		if (settingsProvider != null) {// Initialize state
			Map<String, String> settings = settingsProvider.getProperties("com.sysavio.workflow.application");
			rateLimiterListener.changed(settings);
			rabbitMqSettingUpdateListener.changed(settings);
		}
		
        addService(service);
    }

    /*
     * Start the ProcessManager.
     */
    private IProcessManagerService startProcessManager(Properties props) {
        // The statistics MBeans are registered before the manager is registered and started; a
        // failed registration is only logged and does not stop startup.
        IProcessManagerService processManagerService = new ProcessManager(props);
        registerMBeans(processManagerService);
        // Same register-then-start order as addService, but done by hand because the manager is
        // handled through its IProcessManagerService type.
        ServiceRegistry.getDefault().register(processManagerService.getServiceName(), processManagerService);
        processManagerService.start();

        return processManagerService;
    }

    private void addMessageQueueService(TemplateLoaderService templateLoaderService) {
        CommandExecutor cmdExecutor = new CommandExecutor();
        addService(cmdExecutor);
        // This RabbitMQ service is started directly rather than through the registry, which is why
        // stop has to stop it through the static field.
        mqComponentService = new RabbitMQService(new Class[] {WorkflowCreationConfiguration.class, WorkflowCreationConsumerConfiguration.class});
        mqComponentService.start();
        MessageProducer messageProducer = new MessageProducer(mqComponentService);
        addService(messageProducer);
        
        //We must wait until template loaded before start consuming message
        templateLoaderService.addPostTaskAfterCachLoaded("StartWorkOrderMessageConsumer", () -> {
        	// The consumer is looked up when the task runs, not when it is added, so it only has
        	// to be registered by the time the template cache has loaded.
        	WorkOrderMessageConsumer workOrderMessageConsumer = ServiceRegistry.getDefault().lookup(WorkOrderMessageConsumer.class);
        	workOrderMessageConsumer.startConsume();
            // The callable has no result, so it returns null.
            return null;
        });
        
        // Takes the RabbitTemplate of the work-order RabbitMQ service, which was started above.
        WorkOrderByPassingExchangeRebindingService exchangeRebindingService = new WorkOrderByPassingExchangeRebindingService(mqComponentService.getRabbitTemplate());
        addService(exchangeRebindingService);
        
        RabbitMQService archiveMQService = new RabbitMQService(new Class[] {WorkOrderArchiveConfiguration.class});
        addService(new ArchiveMessageProducer(archiveMQService));

        // The replies of asynchronous requests, published on the async response exchange, go to the
        // adaptor of their message. Its consumer looks up the adaptor service, which the adaptor
        // activator starts before this one, and the incoming message service added above.
        final RabbitMQService asyncResponseMQService = new RabbitMQService(new Class[] {AsyncMessageMQConfiguration.class});
        // Wrapping the RabbitMQ service in a Service lets addService start it and lets stop remove
        // it by name.
        addService(new Service() {
            public String getServiceName() {
                return ASYNC_RESPONSE_CONSUMER_SERVICE_NAME;
            }

            public void start() {
                asyncResponseMQService.start();
            }

            public void stop() {
                asyncResponseMQService.stop();
            }
        });
    }
    
    private void addRecoveryJob(TemplateLoaderService templateLoaderService) {
    	// Only the cluster master schedules recovery, and only once templates are loaded; other
    	// members never add the recovery job.
    	if (getClusterService().isMaster()) {
	    	templateLoaderService.addPostTaskAfterCachLoaded("Process Recovery Job", 
	    			ServiceLookup.findProcessManagerService().getRecoveryJob());
    	}
    }

    //used to stop the process execution runtime
    public void stop() {
        // The membership listener goes first, so a member leaving during stop cannot call
        // setupHistorySync and add LogSyncService again after it has been removed below.
        if (historySyncListenerId != null) {
            getClusterService().getInstance().getCluster().removeMembershipListener(historySyncListenerId);
            historySyncListenerId = null;
        }
        // History logging services go first, then the message services, and then the work-order
        // RabbitMQ service is stopped.
        removeService(I18nService.class);
        removeService(LogConverterService.class);
		removeService(ILogWriter.class);
        removeService(LogSyncService.class);
        removeService(WorkflowLogService.class);
        removeService(ASYNC_RESPONSE_CONSUMER_SERVICE_NAME);
        removeService(CommandExecutor.class);
        removeService(MessageProducer.class);
        removeService(ArchiveMessageProducer.class);
        // Absent when start did not reach the message services.
        if (mqComponentService != null) {
            mqComponentService.stop();
        }

        // Loaded again because no field keeps the cache name, and stop may run on a different
        // instance than start.
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".driver");

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        // A failed unregistration is only logged, and stop goes on with the rest of the teardown.
        try {
            server.unregisterMBean(new ObjectName(PROCESS_MONITOR_MBEAN_NAME));
            server.unregisterMBean(new ObjectName(PROCESS_MONITOR_CURRENT_MBEAN_NAME));
            server.unregisterMBean(new ObjectName(PROCESS_MONITOR_TOKENS_MBEAN_NAME));
        } catch (Exception e) {
            LOGGER.warn("ProcessMonitor MBean unregistration failed");
        }

        // Undoes the registration made in addEventBus.
        EngineDriver driver = EngineDriver.getInstance();
        DefaultMediator.getInstance().unregister(driver);
        stopRateLimiterFactoryService();
        removeService(IProcessManagerService.class);
        removeService(IFileMessageConsumer.class);
        removeService(IProgressTrackingStrategy.class);
        removeService(ITimerService.class);
        removeService(IIncomingMessageService.class);
        removeService(IDistributedQueueService.class);
        removeService(IDelayedCommandService.class);
        removeService("message-thread");
        removeService(ITaskCompletionService.class);
        removeService("one-shot-distributed-scheduler");
        removeService("distributed-scheduler");
        removeService(RemoteSettingsUpdateNotificationService.class);
        removeService(IEmailService.class);
        removeService(ITemplateLoaderService.class);
        removeService(IWorkOrderLoader.class);
        removeService(IPersistenceService.class);
        removeService(ITokenSearchService.class);
        removeService(IProcessSearchService.class);
        // The process cache is registered under the name read from the bundle, so it is removed by
        // that same name.
        removeService(bundle.getString("driver.cache.name"));
        removeService("Delete Template Cache");
        removeService("JpdlXml Parser Service");
        removeService("ByteArray Parser Service");
        removeService(ITemplateService.class);
        removeService(TemplateCache.getDefaultServiceName());
        removeService(WorkOrderByPassingExchangeRebindingService.class);
        removeService(ScheduledMetricLogWriter.class);
        removeService(IWorkOrderArchiveService.class);

        // Null when start ended before setupHistoryLogging created the client.
        if (esClient != null) {
            esClient.close();
        }

        LOGGER.info("Process execution runtime destroyed");
    }

    /**
     * Registers under the service's own name, then starts it; if start throws, the service stays
     * registered but not started, and Activator.start stops there.
     */
    private void addService(Service service) {
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }
    
    /**
     * Returns null when nothing is registered for the class, which the callers here must allow for
     * or fail on.
     */
    private <T> T getService(Class<T> clazz) {
        return ServiceRegistry.getDefault().lookup(clazz);
    }

    /**
     * A service that is absent is skipped, so removing one twice, or one that start never added,
     * does nothing; each service is stopped before it is unregistered.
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
     * Same stop-then-unregister rule as the class-based overload, looked up by registry name.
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
     * The history directory is created if it is missing. The archiving period defaults to 6 hours
     * (21600 seconds) and retention to 30 days. History sync is set up once now and again each
     * time a member leaves, so a member that has become master starts it then.
     */
    private void setupHistoryLogging(final Properties props, SessionFactory factory) {
        String dir = getHistoryDirectory();
        File f = new File(dir);
        if (!f.exists())
            f.mkdirs();
        Configuration config = Configuration.build(props);
        Long archivingPeriod = config.getLong("history.archiving.period", TimeUnit.HOURS.toSeconds(6));
        Integer retentionWindow = config.getInteger("history.retention.period.days", 30);
        String esPropsFileName = WFSElasticSearchService.getESPropertiesFileName();
        // Assigned to the static field before the listener below is registered, because
        // memberRemoved reads the client from that field.
        esClient = new CmsTransportClient(esPropsFileName);

        addService(new WorkflowLogService(factory, dir, archivingPeriod, retentionWindow, 1, esClient.getTransportClient()));
        setupHistorySync(props, esClient.getTransportClient());

        IClusterService currentClusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        // The returned id is kept so stop can remove this listener.
        historySyncListenerId = currentClusterService.getInstance().getCluster().addMembershipListener(new MembershipListener() {
            public void memberAdded(MembershipEvent e) {
            }

            public void memberRemoved(MembershipEvent e) {
                setupHistorySync(props, esClient.getTransportClient());
            }

            public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
            }
        });
        addService(new LogElasticsearchWriterService(esPropsFileName));
        addService(new LogConverterService());
    }

    private void setupHistorySync(Properties props, TransportClient client) {
        // Only the master runs the sync, and the registry check stops a second LogSyncService when
        // memberRemoved fires again on a member already running one.
        if (!getClusterService().isMaster())
            return;
        if (getService(LogSyncService.class) != null) {
            return;
        }
        WorkflowLogService wfls = ServiceRegistry.getDefault().lookup(WorkflowLogService.class);
        // Garbage collection of the workflow log is started together with the sync, so only the
        // master runs either.
        wfls.startGCOnMaster();

        // Sync period defaults to 1 hour, which is 3600 seconds.
        Long syncPeriod = Configuration.build(props).getLong("history.sync.period", TimeUnit.HOURS.toSeconds(1));
        addService(new LogSyncService(HibernateUtil.getSessionFactory(), syncPeriod, client));
    }

    /**
     * Publishes cumulative, current-process and token statistics as three IProcessMonitor MBeans
     * and adds a JMX observer to the log-recorder. Any failure, including a NullPointerException
     * when no log-recorder is registered, is caught and logged, and startup goes on without
     * monitoring.
     */
    private void registerMBeans(IProcessManagerService service) {
        IStatistics statistics = service.getStatistics();

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        try {
            StandardMBean mbean = new StandardMBean(statistics.getCumulativeStatistics(), IProcessMonitor.class);
            server.registerMBean(mbean, new ObjectName(PROCESS_MONITOR_MBEAN_NAME));
            mbean = new StandardMBean(statistics.getProcessStatistics(), IProcessMonitor.class);
            server.registerMBean(mbean, new ObjectName(PROCESS_MONITOR_CURRENT_MBEAN_NAME));
            mbean = new StandardMBean(statistics.getTokenStatistics(), IProcessMonitor.class);
            server.registerMBean(mbean, new ObjectName(PROCESS_MONITOR_TOKENS_MBEAN_NAME));
            IRecorder recorder = ServiceRegistry.getDefault().lookup("log-recorder");
            recorder.addObserver(Observers.localJMXObserver("com.sysavio.watchpoint:type=ExecutionTime,*", "EWMA"));
        } catch (Exception e) {
            LOGGER.warn("Registration of MBean failed, monitoring will not be available", e);
        }
    }

    private void initializeJbpmTypes() {
        // The mapping resource is named by the jBPM configuration key resource.varmapping; its
        // list element is parsed into an ObjectInfo and appended to the configured object factory.
        String resource = JbpmConfiguration.Configs.getString("resource.varmapping");
        InputStream is = ClassLoaderUtil.getStream(resource);
        Element rootElement = XmlUtil.parseXmlInputStream(is).getDocumentElement();
        ObjectInfo oi = new ObjectFactoryParser().parse(XmlUtil.element(rootElement, "list"));
        // The cast requires the configured jBPM object factory to be an ObjectFactoryImpl,
        // otherwise a ClassCastException ends start.
        ObjectFactoryImpl of = (ObjectFactoryImpl) JbpmConfiguration.Configs.getObjectFactory();
        of.addObjectInfo(oi);
        IOUtils.closeQuietly(is);
    }

    private String getHistoryDirectory() {
        try {
            // Appends history/process to install.dir, for example /opt/wf becomes
            // /opt/wf/history/process/. Checked read errors are rethrown unchecked, which aborts
            // start.
            return ApplicationProperties.getInstance().getProperty("install.dir") + "/history/process/";
        } catch (InvalidPropertiesFormatException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Properties getProperties() {
        // Sets time_interval and create.limit locally; the master returns only these. Any other
        // member runs ReadClusterProperties through the one-shot scheduler and waits up to 30
        // seconds, and putAll lets the master's values replace local ones with the same key.
        EngineDriverProperties props = new EngineDriverProperties();
        String alarmsIntervalProperty = loadAlarmsInterval();
        props.setProperty("time_interval", alarmsIntervalProperty);

        int limit = loadLicenseMaxCreateRate();

        props.setProperty("create.limit", String.valueOf(limit));

        if (getClusterService().isMaster())
            return props;

        IDistributedSchedulerService<Properties> scheduler =
                ServiceRegistry.getDefault().lookup("one-shot-distributed-scheduler");

        Future<Properties> future = scheduler.schedule(new ReadClusterProperties());

        try {
            Properties properties = future.get(30, TimeUnit.SECONDS);
            props.putAll(properties);
            props.store();
        } catch (Exception e) {
            LOGGER.warn("Failed to get properties from master", e);
        }

        return props;
    }

    private int loadLicenseMaxCreateRate() {
        // Integer.MAX_VALUE stays when the license, its ingest.thruput property or a valid integer
        // is missing, so create.limit becomes 2147483647; the failure is logged only at debug
        // level.
        int limit = Integer.MAX_VALUE;
        try {
            limit = Integer.parseInt(LicenseProviderFactory.getLicenseProvider().getProperty("ingest.thruput"));
        } catch (Exception e) {
            LOGGER.debug("Failed to read license",e);
        }
        return limit;
    }

    private String loadAlarmsInterval() {
        String alarmsIntervalProperty = null;
        final ISettingsProvider settingsProvider = new SettingsPluginLoader().createSettingsProvider();
        if (settingsProvider != null) {
            Map<String, String> settings = settingsProvider.getProperties("com.ericsson.cms.neptune.uialerts.timeinterval");
            alarmsIntervalProperty = settings.get("time_interval");
        }

        // The interval stays a string: the default 2 is used when there is no settings provider or
        // no time_interval entry.
        if (alarmsIntervalProperty == null) {
            alarmsIntervalProperty = "2";//"time_interval" is not set, defaults to 2
        }
        return alarmsIntervalProperty;
    }

    private IClusterService getClusterService() {
        // Looked up on first use and kept afterwards.
        if (clusterService == null)
            clusterService = getService(IClusterService.class);
        return clusterService;
    }
    
    private void addRateLimiterFactoryService() {
    	final IRateLimiterFactory rateLimiterFactory = RateLimiterFactory.getInstance();
        // The cast requires the RateLimiterFactory singleton to implement Service, otherwise a
        // ClassCastException ends start.
        addService((Service) rateLimiterFactory);
    }

    private void stopRateLimiterFactoryService() {
    	// Removes by the concrete RateLimiterFactory class, which is the type registered in
    	// addRateLimiterFactoryService.
    	removeService(RateLimiterFactory.class);
    }
}
