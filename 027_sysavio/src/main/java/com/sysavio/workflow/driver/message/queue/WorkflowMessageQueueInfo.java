/*
 * Holds the message-queue statistics (last reported depth, highest depth seen and handled-message
 * count) and publishes them through JMX and the service registry. start registers the object as a
 * service and as an MBean that exposes only the IQueueMonitor interface, then sends STARTING
 * asynchronously; stop sends STOPPING and undoes both registrations. The consumer's polling task
 * and message handlers write these values from other threads, which is why the fields are
 * volatile.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

final class WorkflowMessageQueueInfo implements Service, IQueueInfo {
	public static final String NAME = "com.sysavio.workflow.mq";
	private volatile int total;
	
	private volatile int max;
	
	private volatile long totalDelay;
	
	/**
	 * size holds the latest depth from updateQueueSize, while max only grows; for example, reports
	 * of 5, 12 and 3 leave size at 3 and max at 12.
	 */
	private volatile int size;
	
	private static final Logger LOGGER = Logger
			.getLogger(WorkflowMessageQueueInfo.class);

	public static final String MQ_MBEAN_NAME = "com.sysavio.watchpoint:type=Queue,name=mq";
	public static final String MQ_SERVICE_NAME = "com.sysavio.workflow.mq";
	
	public WorkflowMessageQueueInfo() {
		// nothing to do
	}
	
	@Override
	public void flush() {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public long getAverageDelay() {
		return 0;
	}

	@Override
	public int getMaxSize() {
		return max;
	}

	@Override
	public int getSize() {
		return size;
	}
	
	@Override
	public int getTotal() {
		return total;
	}

	@Override
	public String getServiceName() {
		return MQ_SERVICE_NAME;
	}

	@Override
	public void start() {
		LOGGER.debug("Starting");
		startMonitor();
		final IMediator mediator = DefaultMediator.getInstance();
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
		LOGGER.debug("Started");
	}

	@Override
	public void stop() {
		final IMediator mediator = DefaultMediator.getInstance();
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
		LOGGER.debug("Stopped");
		// Stop monitor.
		stopMonitor();
	}
	
	@Override
	public void handledOneMessage(long delay){
		totalDelay += delay;
		total++;
	}
	
	@Override
	public void updateQueueSize(int size){
		if(size > max){
			max = size;
		}
		this.size = size;
	}

	public IQueueMonitor startMonitor(){
		// Register service
		final ServiceRegistry registry = ServiceRegistry.getDefault();
		registry.register(getServiceName(), this);

		// Register MBean
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// StandardMBean limits the JMX view to IQueueMonitor's methods; if registration fails,
			// for example because the name is already taken, start throws IllegalStateException
			// after the service registration has already happened.
			final StandardMBean mbean = new StandardMBean(this, IQueueMonitor.class);
			server.registerMBean(mbean, new ObjectName(MQ_MBEAN_NAME));
			return this;
		} catch (final Exception e) {
			LOGGER.warn("Message  queue monitoring will not be available", e);
			throw new IllegalStateException("Failed to start the Queue info Monitor", e);
		}
	}
	
	public void stopMonitor(){
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// A failed MBean unregistration is only logged, so the service entry below is still
			// removed.
			server.unregisterMBean(new ObjectName(MQ_MBEAN_NAME));
		} catch (final Exception e) {
			LOGGER.warn("Message  queue MBean unregistration failed");
		}
		// Unregister Service 
		final ServiceRegistry registry = ServiceRegistry.getDefault();
		// The lookup by name means unregister is called only when a service is actually registered
		// under that name.
		Service service = registry.lookup(MQ_SERVICE_NAME);
		if (service != null) {
			registry.unregister(service);
		}
	}
}
