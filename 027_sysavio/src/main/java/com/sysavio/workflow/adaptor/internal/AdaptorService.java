/*
 * Loads adaptors for plugin resource types and keeps them registered while the plugin set changes.
 * start announces itself on the mediator and pulls every licensed and non-licensed descriptor from
 * PluginManagement. It stamps each descriptor with this service's retry settings and registers an
 * adaptor for it. It then starts a scheduler and subscribes to the mediator, so later descriptor
 * change events are registered on the scheduler rather than inline. stop reverses this: it
 * unsubscribes, stops the scheduler and stops both registries. The adaptor registry and
 * getMessageRegistry share one message registry instance.
 */
package com.sysavio.workflow.adaptor.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
 * AdaptorService
 * 
 */
public class AdaptorService implements IAdaptorService, IColleague {

    /** Registry of adaptors. */
    private IAdaptorRegistry registry;
    /** Registry of messages. */
    private IMessageRegistry messages = new MessageRegistry();
    /**
     * Kept as given and copied onto every descriptor before registration, both at startup and for
     * descriptors arriving through change events.
     */
    private String retryInterval;
    private String retryCount;
    /** Logger. */
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(AdaptorService.class));

    /** Adaptor service name. */
    private static final String SERVICE_NAME = "Adaptor Service";

    /**
     * Name given to the scheduler that runs change-event handling.
     */
    private static final String SCHEDULER_NAME = "adaptor-events";

    /**
     * Null before start and after stop; receive uses it without a check, so it must exist whenever
     * this colleague is registered with the mediator.
     */
    private ISchedulerService<Void> eventScheduler;

    /**
     * Constructs a new instance of this class.
     * 
     * @param retryInterval retry interval
     * @param retryCount retry count
     */
    public AdaptorService(final String retryInterval, final String retryCount) {
        super();
        // The adaptor registry is built over the same message registry that getMessageRegistry
        // returns, so both views stay consistent.
        this.registry = new AdaptorRegistryImpl(this.messages);
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
    }

    /**
     * {@inheritDoc}
     * @see com.sysavio.workflow.adaptor.IAdaptorService#getRegistry()
     */
    public IAdaptorRegistry getRegistry() {
        return this.registry;
    }
    
    public IMessageRegistry getMessageRegistry() {
        return messages;
    }
    
    /**
     * The colleague name is the service name, "Adaptor Service".
     */
    public String getColleagueName() {
        return getServiceName();
    }
    
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }
    
    /**
     * Only descriptor change events are acted on; any other event is ignored. Scheduling the work,
     * rather than doing it here, keeps adaptor registration off the mediator's event-dispatching
     * thread.
     */
    public void receive(final WorkflowEvent event) {
        if (event instanceof ResourceTypeDescriptorChangeEvent) {
            eventScheduler.schedule(new EventHandlerCallable(event));
        }
    }
        
    /**
     * {@inheritDoc}
     * @see com.sysavio.workflow.core.service.IService#start()
     * 
     */
    public void start() {
        final IMediator mediator =  DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
        // Load built in adaptors.
        LOGGER.debug("loading plugins...");
        final PluginManagement manager = ServiceRegistry.getDefault().lookup(PluginManagement.class);

        final AdaptorRegistrationFactory factory = AdaptorRegistrationFactory.newInstance();
        final IAdaptorRegistration registration = factory.newAdaptorRegistration();

        // Licensed and non-licensed descriptors are merged into one list so both kinds get the
        // same retry setup and registration.
        final List<ResourceTypeDescriptor> allDescriptors = new ArrayList<ResourceTypeDescriptor>();
        allDescriptors.addAll(manager.getResourceTypeDescriptors());
        allDescriptors.addAll(manager.getNonLicensedDescriptors());
        for (final ResourceTypeDescriptor descriptor : allDescriptors) {
            // Retry settings are applied before registration, as they are for descriptors that
            // arrive later through change events.
            descriptor.setRetryInterval(retryInterval);
            descriptor.setRetryCount(retryCount);
            // A descriptor whose registration throws AdaptorException is only logged, and the loop
            // goes on with the next one.
            registerAdaptor(registration, descriptor);
        }

        // Created and started before mediator.register(this), so a change event delivered right
        // after registration finds a running scheduler instead of null.
        eventScheduler = new Scheduler(SCHEDULER_NAME, 1, 1);
        eventScheduler.start();
        mediator.register(this);        
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
    }

    /**
     * {@inheritDoc}
     * @see com.sysavio.workflow.core.service.IService#stop()
     */
    public void stop() {
        final IMediator mediator =  DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
        // Unsubscribing before the scheduler is stopped and cleared stops receive from scheduling
        // new events onto it.
        mediator.unregister(this);
        eventScheduler.stop();
        eventScheduler = null;
        // Clear out any running adaptors.
        registry.stop();
        messages.stop();

        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
    }

    /**
     * {@inheritDoc}
     * @see com.sysavio.workflow.core.service.IService#getServiceName()
     */
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Repeats the startup per-descriptor steps for a single descriptor: new registration, retry
     * settings, then registerAdaptor.
     */
    private void handleResourceTypeDescriptorChangeEvent(final ResourceTypeDescriptorChangeEvent event) {

        final AdaptorRegistrationFactory factory = AdaptorRegistrationFactory.newInstance();
        final IAdaptorRegistration registration = factory.newAdaptorRegistration();
        final ResourceTypeDescriptor descriptor = event.getDescriptor();
        descriptor.setRetryInterval(retryInterval);
        descriptor.setRetryCount(retryCount);
        registerAdaptor(registration, descriptor);

    }

    /**
     * Register adaptor
     * @param registration registration
     * @param descriptor descriptor to register
     */
    private void registerAdaptor(final IAdaptorRegistration registration, final ResourceTypeDescriptor descriptor) {
        // Only AdaptorException is caught here, and logged without its stack trace; a
        // RuntimeException propagates, out of start at startup or into EventHandlerCallable for
        // change events.
        try {
            registration.registerAdaptor(descriptor);
        } catch (AdaptorException e) {
            LOGGER.error("Failed to register adaptor for resource type plugin[" + descriptor + "]");
        }
    }

    /**
     * Responsible for executing the even receipt asynchronously. This is utilized to be able to process the event outside of the
     * mediators event dispatcher.
     * 
     * 
     */
    private class EventHandlerCallable implements Callable<Void> {

        private final WorkflowEvent event;

        /**
         * Constructs a new instance of this class.
         * 
         * @param event event to be handled
         */
        public EventHandlerCallable(final WorkflowEvent event) {
            this.event = event;
        }

        /**
         * {@inheritDoc}
         * @see java.util.concurrent.Callable#call()
         */
        public Void call() throws Exception {
            // A RuntimeException is logged and swallowed, so the scheduled task finishes normally;
            // the result is always null since the callable returns Void.
            try {
                // receive already filters by type, so this check only matters if the callable is
                // built with another event.
                if (this.event instanceof ResourceTypeDescriptorChangeEvent) {
                    handleResourceTypeDescriptorChangeEvent((ResourceTypeDescriptorChangeEvent)this.event);
                }
            } catch (final RuntimeException e) {
                LOGGER.error("failure handling event[" + this.event.getClass().getName() + "]", e);
            }
            return null;
        }
    }
}
