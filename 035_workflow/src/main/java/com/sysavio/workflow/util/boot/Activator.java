/*
 * Boot-time hook whose start does nothing and whose stop finds the watch folder service in the
 * default service registry and, if present, stops and unregisters it.
 */
package com.sysavio.workflow.util.boot;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.util.watch.WatchFolderService;

/**
 * Boot time activator for the application.
 * 
 */
public class Activator {

    public void start() {
    }

    public void stop() {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        Service service = (Service) registry.lookup(WatchFolderService.class);

        if (service != null) {
            service.stop();
            registry.unregister(service);
        }
    }

}
