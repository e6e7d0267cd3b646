/*
 * Keeps one distributed message queue per workflow token, named "token-" plus the token id and
 * held by the distributed queue service found in the service registry. start and stop announce the
 * service's lifecycle on the shared mediator and register it for events in between. While
 * registered, receive uses process events to look up or remove a token's queue, but only for
 * templates with asynchronous messages. It also drops rejected messages from their queue.
 * addMessage appends incoming messages to the token's queue.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.queue.IDistributedQueueService;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.message.MessageRejectedEvent;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Token;

/**
 * Implementation of {@code IMessageQueueService} which handles the message
 * queues for workflow tokens. The service listens for {@code WorkflowProcessEvent}s
 * to know when a token's queue needs to be created or wiped.
 */
public class MessageQueueService implements IMessageQueueService, IColleague
{
	private static final String SERVICE_NAME = "Message Queue";
	private static final Logger LOGGER = Logger.getLogger(MessageQueueService.class);

	/** {@inheritDoc} */
	public String getServiceName()
	{
		return SERVICE_NAME;
	}

	/** {@inheritDoc} */
	public void start()
	{
		final IMediator mediator = DefaultMediator.getInstance();
		// STARTING goes out before registering and STARTED after, so the STARTED announcement
		// follows the point where this service begins receiving events.
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
		mediator.register(this);
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
	}

	/** {@inheritDoc} */
	public void stop()
	{
		final IMediator mediator = DefaultMediator.getInstance();
		// Mirrors start: unregistering between STOPPING and STOPPED means no more process events
		// reach receive once STOPPED is announced.
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
		mediator.unregister(this);
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
	}

	/** {@inheritDoc} */
	public void addMessage(Token token, WorkflowMessage message)
	{
		final IMessageUID uid = message.getMessageUID();

		final BlockingQueue<WorkflowMessage> queue = getQueue(token);
		// A missing queue only logs a warning; the message is dropped and no exception reaches the
		// caller.
		if(queue == null)
		{
			LOGGER.warn(token + ", message queue unavailable, rejecting " + uid);
		}
		else
		{
			// A non-empty queue means earlier messages are still unconsumed, e.g. size 2 warns
			// "queue size is 2" before a third is added.
			if(queue.size() > 0)
			{
				LOGGER.warn(token + ", queue size is " + queue.size());
			}
			LOGGER.debug(token + ", adding message " + uid);
			final long start = System.currentTimeMillis();
			// BlockingQueue.add throws IllegalStateException instead of waiting if a bounded queue
			// is full.
			queue.add(message);
			LOGGER.debug("Time taken to distributedQueue().add() - " +
					"time:" + (System.currentTimeMillis() - start) +
					" token:" + token.getId() + " uid:" + uid);
		}
	}

	/** {@inheritDoc} */
	public BlockingQueue<WorkflowMessage> getQueue(final Token token)
	{
		final IDistributedQueueService<WorkflowMessage> service =
			(IDistributedQueueService<WorkflowMessage>)
				ServiceRegistry.getDefault().lookup(IDistributedQueueService.class);
		// Token id 42 maps to "token-42"; removeQueue builds the same name, so both must stay in
		// step.
		final BlockingQueue<WorkflowMessage> queue = service.getQueue("token-" + token.getId());
		return queue;
	}

	/**
	 * Removes the queue associated with the token.
	 * @param token	The token to remove a queue for.
	 */
	private void removeQueue(final Token token)
	{
		final IDistributedQueueService<?> service =
			(IDistributedQueueService<?>)
				ServiceRegistry.getDefault().lookup(IDistributedQueueService.class);
		service.removeQueue("token-" + token.getId());
		LOGGER.debug(token + ", removed message queue");
	}

	/** {@inheritDoc} */
	public String getColleagueName()
	{
		return (getClass().getName());
	}

	/** {@inheritDoc} */
	public ColleaguePriority getColleaguePriority()
	{
		return ColleaguePriority.NORMAL;
	}

	/** {@inheritDoc} */
	public void receive(WorkflowEvent event)
	{
		if(event instanceof WorkflowProcessEvent)
		{
			final WorkflowProcessEvent e = (WorkflowProcessEvent)event;
			final Token token = e.getToken();
			// Event types not listed here leave the queue untouched.
			switch(e.getType())
			{
				case STARTED:
				case RESUMED:
				case JOINED:
					if(needsQueue(token))
					{
						// The returned queue is discarded; only the lookup against the queue
						// service matters here.
						getQueue(token);
					}
					break;
				case PAUSED:
				case BRANCHED:
				case CANCELLED:
				case CRASHED:
				case FAILED:
				case STOPPED:
					// A branching token loses its queue here, as do paused and ending tokens.
					if(needsQueue(token))
					{
						removeQueue(token);
					}
					break;
			}
		}
		else if(event instanceof MessageRejectedEvent)
		{
			final MessageRejectedEvent e = (MessageRejectedEvent)event;
			final BlockingQueue<WorkflowMessage> queue = getQueue(e.getToken());
			// A null queue short-circuits, so nothing is removed and nothing is logged.
			final boolean removed = queue != null && queue.remove(e.getMessage());
			if(removed)
			{
				LOGGER.warn(e.getToken() + ", removed message [" +
					e.getMessage().getMessageUID() + "] from queue");
			}
		}
	}

	/**
	 * Casts the process definition to WorkflowTemplate, so a definition of any other class throws
	 * ClassCastException.
	 */
	private boolean needsQueue(final Token token)
	{
		final ProcessDefinition template = token.getProcessInstance().getProcessDefinition();
		return ((WorkflowTemplate)template).hasAsyncMessages();
	}
}
