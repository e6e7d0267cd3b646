package com.sysavio.workflow.util.resource;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.AuthorizationManager;
import com.sysavio.workflow.driver.service.IAuthorizationManager;
import com.sysavio.workflow.log.file.ResourceEventHistoryRemover;
import com.sysavio.workflow.monitor.Observers;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.IRecorder;
import com.sysavio.workflow.monitor.internal.MetricProcessor;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.MBeanServer;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * Activator for resource manager services.
 * 
 */
public class Activator {
    private static final String SETTINGS_GROUP = "com.sysavio.workflow.application";
    private static final String PERIOD = "history.resourceEvent.retention.days";
    private static final String RESOURCE_TYPE_IDS = "com.sysavio.workflow.resource.systemids";
    private static final String DEFAULT_SYSTEM_IDS = "CM,PM,re,SM,ut,CG,ct,fs";
    private static final int DEFAULT_HISTORY_PERIOD = 7;
    
    /**
     * On time activator for services associated with resource manager subsystem
     */
    public void start() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Exposes the ehcache cache manager, caches, configurations and statistics through the
        // platform MBean server. stop() shuts this CacheManager down.
        ManagementService.registerMBeans(CacheManager.getInstance(), server, true, true, true, true);

        SessionFactory factory = HibernateUtil.getSessionFactory();
        addService(new AuthorizationManager(factory));
        
        // Stays null when there is no settings provider, which gives no internal resource groups.
        // The default id list applies only when a provider exists but lacks the key.
        String systemIds = null;
        int period = DEFAULT_HISTORY_PERIOD;
        ISettingsProvider provider = new SettingsPluginLoader().createSettingsProvider();
        if (provider != null) {
            Map<String, String> settings = provider.getProperties(SETTINGS_GROUP);
            
            //Get system ids from the settings manager.  If not defined then use default value
            systemIds = settings.get(RESOURCE_TYPE_IDS) == null ? DEFAULT_SYSTEM_IDS : settings.get(RESOURCE_TYPE_IDS);
            
            //Get resource event history period from the settings manager.  If not defined then use default value
            period = settings.get(PERIOD) == null ? period : Integer.parseInt(settings.get(PERIOD));
        }
        // Order matters. ResourceManager must be registered and started before
        // InternalResourceService, whose start looks up ResourceManagement.
        addService(scheduleResourceEventHistoryRemover(period));
        addService(new ResourceManager(factory, Integer.MAX_VALUE, Integer.MAX_VALUE));
        addService(new InternalResourceService(getResourceTypes(systemIds)));
        // Expects "fs-recorder" and MetricProcessor to be registered already. Only JMException is
        // caught here.
        addObserver();
    }

    /**
     * On time shutdown for services associated with resource manager subsystem
     */
    public void stop() {
        // This name must match the scheduler name used in scheduleResourceEventHistoryRemover.
        removeService("resource-event-log-delete");
        removeService(ResourceManagement.class);
        removeService(IInternalResourceService.class);
        removeService(IAuthorizationManager.class);
        
        CacheManager.getInstance().shutdown();
    }

    /**
     * create scheduler for removing resource events from system
     * 
     * @param period retention period in days
     * @return the scheduler running the remover once a day
     */
    private ISchedulerService<Void> scheduleResourceEventHistoryRemover(int period) {
        ISchedulerService<Void> scheduler = new Scheduler("resource-event-log-delete", 1, 1);
        // The first run is immediate (delay 0), then it repeats every 86,400,000 ms, which is one
        // day.
        scheduler.schedule(new ResourceEventHistoryRemover(period), 0,
                TimeUnit.DAYS.toMillis(1));
        return scheduler;
    }
    

    /**
     * Parse comma separated list into a collection of system ids
     * 
     * @param property Comma separated list of system ids
     * @return Collection<String> Tokenized collection of system ids
     */
    private Collection<String> getResourceTypes(String property) {
        if (property == null) {
            return Collections.emptyList();
        }

        // Entries are not trimmed, so "CM, PM" yields " PM". An empty string yields one empty id.
        return Arrays.asList(property.split(","));
    }
    
    /**
     * create an observer from the metrics recorder.
     */
    private void addObserver() {
        IRecorder recorder = (IRecorder) ServiceRegistry.getDefault().lookup("fs-recorder");
        
        try {
            String pattern = "com.sysavio.watchpoint:type=Queue,*";        
            IObserver observer = Observers.localJMXObserver(pattern, "Size");

            recorder.addObserver(observer);
            getService(MetricProcessor.class).addMetricNames(observer.getMetricNames());
        } catch (JMException e) {
            // Failing to create the observer is only logged. Startup continues without the queue
            // size metric.
            Logger.getLogger(Activator.class).warn(":(", e);
        }
    }
    
    /**
     * Reference a service from the registry
     * 
     * @param clazz Type reference for service
     * @return T Generic service instance 
     */
    private <T> T getService(Class<T> clazz) {
        // Unchecked cast of whatever the registry returns, which may be null.
        return (T) ServiceRegistry.getDefault().lookup(clazz);
    }

    /**
     * Add service to registry and start service
     * 
     * @param service Service instance to add
     */
    private void addService(Service service) {
        // Registration comes before start, so the service can be looked up while it starts. A
        // failing start leaves it registered.
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }

    /**
     * Remove service from registry and stop service
     * 
     * @param clazz Type of the service to remove
     */
    private void removeService(Class<? extends Service> clazz) {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = getService(clazz);
        
        if (service != null) {
            service.stop();
            registry.unregister(service);
        }            
    }
    
    /**
     * Remove service by name from registry and stop service
     * 
     * @param beanName name of the service to remove
     */
    private void removeService(String beanName){
        ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = (Service) ServiceRegistry.getDefault().lookup(beanName);
        
        if (service != null) {
            service.stop();
            registry.unregister(service);
        }                    
    }
}
