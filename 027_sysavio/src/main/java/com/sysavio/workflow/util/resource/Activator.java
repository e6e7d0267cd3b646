/*
 * Starts and stops the resource module's services through the default ServiceRegistry. start
 * registers the ehcache MBeans, then registers and starts the authorization manager, a resource
 * manager limited by license counts and the internal resource service. Last, it attaches a JMX
 * queue-size observer to the recorder. stop stops and unregisters those three services in reverse
 * order and then shuts down the cache manager.
 */
package com.sysavio.workflow.util.resource;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.AuthorizationManager;
import com.sysavio.workflow.driver.service.IAuthorizationManager;
import com.sysavio.workflow.monitor.Observers;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.IRecorder;
import com.sysavio.workflow.monitor.internal.MetricProcessor;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.util.license.LicenseKeyConstants;
import com.sysavio.workflow.core.licensing.LicenseManager;

import java.lang.management.ManagementFactory;

import javax.management.JMException;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public class Activator {
    /**
     * JMX name pattern that matches every MBean in this domain with type=Queue, whatever its other
     * key properties.
     */
    private static final String MBEAN_QUERY = "com.sysavio.watchpoint:type=Queue,*";

    public void start() {
        // register ehcache MBeans with the platform MBean server
        ManagementService.registerMBeans(CacheManager.getInstance(), ManagementFactory.getPlatformMBeanServer(),
                true, true, true, true);

        SessionFactory factory = HibernateUtil.getSessionFactory();
        addService(new AuthorizationManager(factory));

        // License limits for system and human resources; a missing or blank license entry means no
        // limit.
        int system = getMaxResourceCount(LicenseKeyConstants.SYSTEM_RESOURCES);
        int human = getMaxResourceCount(LicenseKeyConstants.HUMAN_RESOURCE);
        addService(new ResourceManager(factory, system, human));
        // Its start looks up ResourceManagement in the registry, so it is added after the
        // ResourceManager.
        addService(new InternalResourceService());
        addObserver();
    }

    public void stop() {
        // Services are removed in the reverse order of start.
        removeService(IInternalResourceService.class);
        removeService(ResourceManagement.class);
        removeService(IAuthorizationManager.class);
        CacheManager.getInstance().shutdown();
    }

    /**
     * An absent or blank value gives Integer.MAX_VALUE, and " 10 " gives 10. Zero is accepted,
     * while negatives and license errors become RuntimeException. A non-numeric value throws
     * NumberFormatException.
     */
    private int getMaxResourceCount(String category) {
        int result = Integer.MAX_VALUE;
        LicenseManager lm = LicenseManager.getInstance();
        try {
            String value = lm.getObject(category);
            if (value == null || value.trim().length() == 0) {
                return result;
            }
            result = Integer.parseInt(value.trim());
            if (result < 0) {
                throw new RuntimeException("Invalid license - " + category + " must be a positive value");
            }
            return result;
        } catch (InvalidLicenseException e) {
            throw new RuntimeException("Invalid license", e);
        }

    }

    private void addObserver() {
        // The recorder is found by its registry name and cast.
        IRecorder recorder = (IRecorder) ServiceRegistry.getDefault().lookup("fs-recorder");
        try {
            IObserver observer = Observers.localJMXObserver(MBEAN_QUERY, "Size");
            recorder.addObserver(observer);
            // The MetricProcessor gets the observer's metric names. If creating the observer
            // fails, only a warning is logged and nothing is attached.
            getService(MetricProcessor.class).addMetricNames(observer.getMetricNames());
        } catch (JMException e) {
            Logger.getLogger(Activator.class).warn(":(", e);
        }

    }

    private <T> T getService(Class<T> clazz) {
        return ServiceRegistry.getDefault().lookup(clazz);
    }

    /**
     * The service is registered under its own name before it is started.
     */
    private void addService(Service service) {
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }

    /**
     * A service that is not registered is ignored. One that is registered is stopped before it is
     * unregistered.
     */
    private void removeService(Class<? extends Service> clazz) {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = getService(clazz);
        if (service != null) {
            service.stop();
            registry.unregister(service);
        }
    }


}
