/*
 * Owns the adaptor registry and the message registry it is built over, and fills them from the
 * plugin manager's resource type descriptors. start() takes both licensed and non-licensed
 * descriptors, copies the configured retry settings onto each one and registers an adaptor for it.
 * Only then does it create a single-thread scheduler and register with the mediator. Later
 * descriptor change events from receive() are therefore queued and registered one at a time, off
 * the caller's thread. stop() reverses this and clears both registries, and each lifecycle step is
 * announced asynchronously as a ServiceEvent.
 */
package com.sysavio.workflow.adaptor.internal;

import com.sysavio.workflow.adaptor.AdaptorException;
import com.sysavio.workflow.adaptor.IAdaptorService;
import com.sysavio.workflow.adaptor.registration.AdaptorRegistrationFactory;
import com.sysavio.workflow.adaptor.registration.IAdaptorRegistration;
import com.sysavio.workflow.adaptor.registry.IAdaptorRegistry;
import com.sysavio.workflow.adaptor.registry.impl.AdaptorRegistryImpl;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.message.registry.IMessageRegistry;
import com.sysavio.workflow.message.registry.MessageRegistry;
import com.sysavio.workflow.pluginmanager.PluginManagement;
import com.sysavio.workflow.pluginmanager.entities.ResourceTypeDescriptor;
import com.sysavio.workflow.pluginmanager.event.ResourceTypeDescriptorChangeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Implementation of the adaptor service that manages registered adaptors and provides adaptor registration events.
 */
public class AdaptorService implements IAdaptorService, IColleague {
    /**
     * Built over the messages registry in the constructor; stop() clears both together.
     */
    private IAdaptorRegistry registry;
    private IMessageRegistry messages = new MessageRegistry();
    /**
     * Raw setting strings, possibly null, copied onto every descriptor at start and on each change
     * event.
     */
    private String retryInterval;
    private String retryCount;

    private static final Logger LOGGER = Logger.getLogger(AdaptorService.class);
    private static final String SERVICE_NAME = "Adaptor Service";
    private static final String SCHEDULER_NAME = "adaptor-events";

    /**
     * Null before start() and after stop(); receive() can use it because the mediator registration
     * happens only after it is created.
     */
    private ISchedulerService<Void> eventScheduler;


    /**
     * Creates the service with the retry settings applied to every resource type descriptor.
     *
     * @param retryInterval
     *            The adaptor retry interval setting, may be null.
     * @param retryCount
     *            The adaptor maximum retry setting, may be null.
     */
    public AdaptorService(String retryInterval, String retryCount) {
        // The registry is given the same message registry that getMessageRegistry() returns.
        registry = new AdaptorRegistryImpl(messages);
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
    }

    /**
     * {@inheritDoc}
     */
    public IAdaptorRegistry getRegistry() {
        return registry;
    }

    /**
     * {@inheritDoc}
     */
    public IMessageRegistry getMessageRegistry() {
        return messages;
    }

    /**
     * {@inheritDoc}
     */
    public String getColleagueName() {
        // Uses the service name, so the colleague and the service share "Adaptor Service".
        return getServiceName();
    }

    /**
     * {@inheritDoc}
     */
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }

    /**
     * {@inheritDoc}
     */
    public void receive(WorkflowEvent event) {
        // Other event types are ignored; the registration work runs on the scheduler thread, not
        // the sender's.
        if (event instanceof ResourceTypeDescriptorChangeEvent) {
            eventScheduler.schedule(new EventHandlerCallable(event));
        }
    }

    /**
     * Initiates the service.
     */
    public void start() {
        IMediator mediator = DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
        LOGGER.debug("loading plugins...");

        // Requires a PluginManagement service to be registered before this service starts.
        PluginManagement manager = (PluginManagement) ServiceRegistry
                .getDefault().lookup(PluginManagement.class);
        AdaptorRegistrationFactory factory = AdaptorRegistrationFactory
                .newInstance();
        // One registration object is reused for every descriptor below.
        IAdaptorRegistration registration = factory.newAdaptorRegistration();

        // Licensed descriptors come first, then non-licensed ones, all treated the same.
        List<ResourceTypeDescriptor> allDescriptors = new ArrayList<ResourceTypeDescriptor>();
        allDescriptors.addAll(manager.getResourceTypeDescriptors());
        allDescriptors.addAll(manager.getNonLicensedDescriptors());
        for (ResourceTypeDescriptor descriptor : allDescriptors) {
            descriptor.setRetryInterval(retryInterval);
            descriptor.setRetryCount(retryCount);
            // A failed registration is logged, and the loop goes on to the next descriptor.
            registerAdaptor(registration, descriptor);
        }

        //since the resource plugins have been loaded we can now create the scheduler for
        //handling events. a single thread handles the events in order.
        eventScheduler = new Scheduler(SCHEDULER_NAME, 1, 1);
        // Started before the mediator registration, so the first scheduled event already has a
        // running scheduler.
        eventScheduler.start();

        // register listener for event changes.
        mediator.register(this);
        // STARTED is sent only once the adaptors are registered and events are being received.
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
    }

    /**
     * Stops the service.
     */
    public void stop() {
        IMediator mediator = DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));

        // remove from listening for events.
        mediator.unregister(this);
        // Stopped after unregistering, so receive() schedules no new work from this point.
        eventScheduler.stop();
        // Cleared so a later start() creates a fresh scheduler.
        eventScheduler = null;

        // Removes every registered adaptor and message mapping; a restart rebuilds them from the
        // plugin manager.
        registry.clear();
        messages.clear();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
    }

    /**
     * {@inheritDoc}
     */
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Runs on the scheduler thread, one event at a time.
     */
    private void handleResourceTypeDescriptorChangeEvent(ResourceTypeDescriptorChangeEvent event) {
        AdaptorRegistrationFactory factory = AdaptorRegistrationFactory.newInstance();
        IAdaptorRegistration registration = factory.newAdaptorRegistration();

        // handle event
        ResourceTypeDescriptor descriptor = event.getDescriptor();
        // A descriptor from a change event gets the same configured retry values as at start().
        descriptor.setRetryInterval(retryInterval);
        descriptor.setRetryCount(retryCount);
        // A change event for an already known resource type is passed to registerAdaptor in the
        // same way.
        registerAdaptor(registration, descriptor);
    }

    /**
     * Registers the adaptor for the given descriptor, logging a failure instead of propagating it.
     */
    private void registerAdaptor(IAdaptorRegistration registration, ResourceTypeDescriptor descriptor) {
        try {   
            registration.registerAdaptor(descriptor);
        } catch (AdaptorException e) {
            // Only the descriptor is logged, not the exception's cause.
            LOGGER.error("Failed to register adaptor for resource type plugin[" + descriptor + "]");
        }
    }

    /**
     * Wraps one event so that the scheduler can run its handling later.
     */
    private class EventHandlerCallable implements Callable<Void> {
        private final WorkflowEvent event;

        public EventHandlerCallable(WorkflowEvent event) {
            this.event = event;
        }

        /**
         * {@inheritDoc}
         */
        public Void call() throws Exception {
            try {
                // Checks the type again because the callable accepts any WorkflowEvent.
                if (event instanceof ResourceTypeDescriptorChangeEvent) {
                    handleResourceTypeDescriptorChangeEvent((ResourceTypeDescriptorChangeEvent) event);
                }
            } catch (RuntimeException e) {
                // Runtime failures are logged here instead of escaping call(), which keeps one bad
                // event from surfacing through the scheduler.
                LOGGER.error("failure handling event[" + event.getClass().getName() + "]", e);
            }

            // The result is unused; Void callables must return null.
            return null;
        }
    }
}
