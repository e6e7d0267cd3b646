/*
 * Keeps at most one incoming workflow message per jBPM token in a cluster-wide map, keyed by
 * "token-" plus the token id. addMessage stores a message and getMessage reads it back. start
 * registers the service with the mediator so that receive gets workflow events, and stop
 * unregisters it. The entry is dropped when a process event reports that the token branched,
 * paused, crashed, failed, was cancelled or stopped and its template has async messages. It is
 * also dropped when a rejection event names exactly the stored message.
 */
package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.core.IMap;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.message.MessageRejectedEvent;
import com.sysavio.workflow.driver.service.IMessageStoreService;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Token;

public class IncomingMessageService implements IMessageStoreService, IColleague {

	private static final Logger LOGGER = Logger.getLogger(IncomingMessageService.class);
	private static final String SERVICE_NAME = "Incoming Message Service";
	private static final String WORKFLOW_INCOMING_MESSAGE_STORE = "wfs-incoming-msg-store";
	private static final String TOKEN_PREFIX = "token-";

	/**
	 * The map is looked up during static initialization, so the cluster service must already be in
	 * the service registry when this class is first loaded.
	 */
	private static final IMap<Serializable, WorkflowMessage> WF_INCOMING_MSF_MAP = getClusterService().getInstance().getMap(WORKFLOW_INCOMING_MESSAGE_STORE);

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void start() {
		IMediator mediator = DefaultMediator.getInstance();
		// STARTING goes out before registration and STARTED after it, so the lifecycle events
		// bracket the moment the service begins receiving workflow events.
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
		mediator.register(this);
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
	}

	@Override
	public void stop() {
		IMediator mediator = DefaultMediator.getInstance();
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
		mediator.unregister(this);
		mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void addMessage(Token token, WorkflowMessage message) {
		IMessageUID uid = message.getMessageUID();
		LOGGER.debug(token + ", adding message " + uid);
		long start = System.currentTimeMillis();
		// put replaces any message already stored under the same token key, so only the latest
		// message per token is kept.
		WF_INCOMING_MSF_MAP.put(TOKEN_PREFIX + token.getId(), message);
		LOGGER.debug("Time taken to distributedMap().add() - time:" + (System.currentTimeMillis() - start) + " token:" + token.getId() + " uid:" + uid);
	}

	private static IClusterService getClusterService() {
		return (IClusterService) ServiceRegistry.getDefault().lookup(IClusterService.class);
	}

	private void removeFromMessageStore(Token token) {
		WF_INCOMING_MSF_MAP.remove(TOKEN_PREFIX + token.getId());
		LOGGER.debug(token + ", removed message from message store");
	}

	@Override
	public String getColleagueName() {
		return getClass().getName();
	}

	@Override
	public ColleaguePriority getColleaguePriority() {
		return ColleaguePriority.NORMAL;
	}

	/*
	 * Implement a listener to remove a token from the message map.
	 */
	@Override
	public void receive(WorkflowEvent event) {

		if (event instanceof WorkflowProcessEvent) {
			WorkflowProcessEvent e = (WorkflowProcessEvent) event;
			Token token = e.getToken();
			// Event types not listed below fall through the switch with no action, so the stored
			// message survives them.
			switch (e.getType()) {
			case BRANCHED:
			case PAUSED:
			case CRASHED:
			case FAILED:
			case CANCELLED:
			case STOPPED:
				// remove the token only if its template has async messages
				if (needStoreIncomingMessage(token)) {
					// Removing a key that has no entry leaves the map unchanged.
					removeFromMessageStore(token);
				}
				break;
			}

		} else if (event instanceof MessageRejectedEvent) {
			MessageRejectedEvent e = (MessageRejectedEvent) event;
			// The two-argument remove deletes the entry only if the stored value equals the
			// rejected message. A newer message stored for the same token afterwards is therefore
			// left in place.
			boolean removed = WF_INCOMING_MSF_MAP.remove(TOKEN_PREFIX + e.getToken().getId(), e.getMessage());
			if (removed) {
				LOGGER.warn(e.getToken() + ", removed message [" + e.getMessage().getMessageUID() + "] from the message store");
			}
		}
	}

	private boolean needStoreIncomingMessage(Token token) {
		ProcessDefinition template = token.getProcessInstance().getProcessDefinition();
		// The cast requires every process definition reaching this point to be a WorkflowTemplate,
		// or a ClassCastException is thrown.
		return ((WorkflowTemplate) template).hasAsyncMessages();
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public WorkflowMessage getMessage(Token token) {
		if (token == null) {
			throw new IllegalArgumentException("Token cannnot be null!");
		}
		// Yields null when no message is stored for the token.
		return WF_INCOMING_MSF_MAP.get(TOKEN_PREFIX + token.getId());
	}

}
