/*
 * Starts dependent services on demand. Dependencies are stored as a key (a service class name or a
 * service name) mapped to dependent class names. Once start has registered this object with the
 * default mediator, each STARTED service event makes it create the started service's dependents by
 * reflection, register them in the default service registry and start them. The dependency map is
 * shared by addDependencyFor and the event handler and is cleared on stop, so dependencies must be
 * added again after a restart.
 */
package com.sysavio.workflow.core.service.internal;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * <p>Title: ServiceLifecycleListener</p>
 *
 * <p>Description: Dependency listeners for services</p>
 *
 */
public class ServiceLifecycleListener implements Service, IColleague {
    /**
     * Maps a key to the class names of its dependents; the concurrent map and copy-on-write sets
     * allow dependencies to be added while events are being handled.
     */
    private final ConcurrentMap<String, Set<String>> services = new ConcurrentHashMap<String, Set<String>>();
    private static final String NAME = "lifecycle-listener";
    private static final Logger LOGGER = Logger.getLogger(ServiceLifecycleListener.class);

    /**
     * Create dependency relation between services. When the first service is started, the dependent service is also started.
     * 
     * @param name first service
     * @param dependent dependent service
     */
    public void addDependencyFor(final String name, final String dependent) {
        // putIfAbsent followed by get makes concurrent callers for the same name share one set
        // instead of overwriting each other's; adding the same dependent twice keeps a single
        // entry.
        this.services.putIfAbsent(name, new CopyOnWriteArraySet<String>());
        this.services.get(name).add(dependent);
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.core.service.Service#getServiceName()
     */
    @Override
    public String getServiceName() {
        return NAME;
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.core.service.Service#start()
     */
    @Override
    public void start() {
        DefaultMediator.getInstance().register(this);
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.core.service.Service#stop()
     */
    @Override
    public void stop() {
        DefaultMediator.getInstance().unregister(this);
        this.services.clear();
    }

    public String getColleagueName() {
        return NAME;
    }

    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.LOW;
    }

    /**
     * Ignores events that are not service events, and every lifecycle event other than STARTED.
     */
    public void receive(final WorkflowEvent e) {
        if (!(e instanceof ServiceEvent)) {
            return;
        }
        final ServiceEvent event = ServiceEvent.class.cast(e);
        LOGGER.debug(event.getService().getServiceName() + " " + event.getEvent());
        if (event.getEvent() == ServiceEvents.STARTED) {
            final Set<Service> set = this.getDependentServices(event.getService());
            final ServiceRegistry registry = ServiceRegistry.getDefault();
            for (final Service service : set) {
                final String name = service.getServiceName();
                // The instance is created before this check, so when a service of that name is
                // already registered, the new instance is discarded with a warning.
                if (registry.lookup(name) != null) {
                    LOGGER.warn("Service " + name + ", " + service.getClass() + " is already registered");
                    continue;
                }
                // The dependent is registered under its own service name before its start method
                // is called.
                registry.register(name, service);
                service.start();
            }
        }
    }

    private Set<Service> getDependentServices(final Service service) {
        // The class name of the started service is looked up first and its service name second, so
        // if dependencies were added under both keys, only the class-name entry is used.
        Set<String> names = this.services.get(service.getClass().getName());
        if (names == null) {
            names = this.services.get(service.getServiceName());
        }
        if (names == null) {
            return Collections.emptySet();
        }
        final Set<Service> set = new HashSet<>();
        for (final String name : names) {
            // A failed creation yields null and is skipped, although the debug line below still
            // logs the pair.
            final Service s = this.createService(name);
            if (s != null) {
                set.add(s);
            }
            LOGGER.debug(service.getServiceName() + " <- " + name);
        }
        return set;
    }

    private Service createService(final String clazz) {
        try {
            // Uses this class's loader and the public no-argument constructor; any Throwable, such
            // as a missing class or a failing constructor, is logged and turned into null.
            return (Service) getClass().getClassLoader().loadClass(clazz).newInstance();
        }
        catch (final Throwable e) {
            LOGGER.warn("Failed to create service lazily: " + clazz, e);
        }
        return null;
    }

}
