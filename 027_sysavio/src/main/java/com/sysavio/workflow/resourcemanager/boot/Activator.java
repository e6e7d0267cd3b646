/*
 * Boots and shuts down the resource-manager module. start exposes the Ehcache cache manager
 * through the platform MBean server, obtains the Hibernate session factory, then registers and
 * starts an authorization manager and a resource manager whose limits come from license entries.
 * stop looks services up by interface, stops and unregisters each one found, and finally shuts the
 * cache manager down.
 */
package com.sysavio.workflow.resourcemanager.boot;

import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseKeyConstants;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.internal.AuthorizationManager;
import com.sysavio.workflow.driver.service.IAuthorizationManager;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;

import java.lang.management.ManagementFactory;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.management.ManagementService;

import org.hibernate.SessionFactory;

public class Activator {

    public void start() {
        // Register the cacheManager
        ManagementService.registerMBeans(CacheManager.getInstance(),
                ManagementFactory.getPlatformMBeanServer(), true, true, true, true);
        
        // Both services built below receive this same session factory.
        SessionFactory sessionFactory = HibernateUtil.getSessionFactory();

        addService(new AuthorizationManager(sessionFactory));
        // The authorization manager is registered before the license limits are read, so a license
        // error thrown here leaves it registered and started.
        int maxSystemResource = getMaxResourceCount(LicenseKeyConstants.SYSTEM_RESOURCES);
        int maxHumanResource = getMaxResourceCount(LicenseKeyConstants.HUMAN_RESOURCE);
        addService(new ResourceManager(sessionFactory, maxSystemResource, maxHumanResource));
    }

    public void stop() {
        removeService(ResourceManagement.class);
        removeService(IAuthorizationManager.class);

        // Shutdown the cacheManager
        CacheManager.getInstance().shutdown();
    }

    /**
     * Get the maximum number of system or human resources allowed by the system license.
     */
    private int getMaxResourceCount(String key) {
        // An absent or blank license entry means no limit and is returned as Integer.MAX_VALUE.
        int maxCount = Integer.MAX_VALUE;
        LicenseManager licenseMgr = LicenseManager.getInstance();
        try {
            String licenseKey = key;
            String count = licenseMgr.getObject(licenseKey);
            if (count == null || count.trim().length() == 0) {
                // no licensing restrictions on the number of resources
                return maxCount;
            }
            // Surrounding whitespace is ignored, so " 25 " yields 25; zero passes the check below.
            maxCount = Integer.parseInt(count.trim());
            if (maxCount < 0) {
                throw new RuntimeException("Invalid license - " + key + " must be a positive value");
            }
        } catch (InvalidLicenseException e) {
            // Checked license failures are rewrapped as unchecked so that start propagates them.
            throw new RuntimeException("Invalid license", e);
        }
        return maxCount;
    }

    private void addService(Service service) {
        // Registration comes before start, so the service can be looked up while it is starting.
        ServiceRegistry.getDefault().register(service.getServiceName(), service);
        service.start();
    }

    private void removeService(Class<? extends Service> serviceInterface) {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = (Service) registry.lookup(serviceInterface);
        // A lookup that finds nothing is skipped, so that interface is left alone.
        if (service != null) {
            service.stop();
            registry.unregister(service);
        }
    }

}
