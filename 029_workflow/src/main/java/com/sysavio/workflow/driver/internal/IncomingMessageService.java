package com.sysavio.workflow.driver.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.IMap;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.AutomaticTaskNode;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ProcessStatus;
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
import com.sysavio.workflow.driver.service.IIncomingMessageService;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Token;

/**
 * This service handles the incoming messages for waiting tokens.
 * <p>
 * tokens and incoming messages are stored in distributed map with the same index
 *
 */
public class IncomingMessageService implements IIncomingMessageService, IColleague
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(IncomingMessageService.class));
    private static final String SERVICE_NAME = "Incoming Message Service";
    private static final String WORKFLOW_INCOMING_MESSAGE_STORE = "wfs-incoming-msg-store";
    private static final String TOKEN_PREFIX = "token-";
    /**
     * Resolved once at class load, so IClusterService must already be registered when this class
     * is first used.
     */
    private static final IMap<Serializable, WorkflowMessage> WF_INCOMING_MSG_MAP = getClusterService()
            .getInstance().getMap(WORKFLOW_INCOMING_MESSAGE_STORE);
    /**
     * Each thread holds at most one mark. A new mark replaces the previous one until
     * removeLocalMarked is called on the same thread.
     */
    private static final ThreadLocal<String> PAUSE_ASYNC_MESSAGE_NODE_ID = new ThreadLocal<>();
    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        final IMediator m = DefaultMediator.getInstance();
        // STARTING is sent before registering and STARTED after it, so listeners see the service
        // start before it can receive events.
        m.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
        m.register(this);
        m.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        final IMediator m = DefaultMediator.getInstance();
        m.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
        m.unregister(this);
        m.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void offerMessage(Token token, WorkflowMessage message) {
        final CustomToken customToken = (CustomToken) token;
        // Messages for a token in ERROR are dropped and never stored.
        if (customToken.getStatus() == ProcessStatus.ERROR) {
            LOGGER.debug("Do not offer task-complete message since token " + customToken + " is error.");
            return;
        }

        long startTime = System.currentTimeMillis();
        // Key is "token-" plus the token id, e.g. "token-42". A later message for the same token
        // replaces the earlier one.
        WF_INCOMING_MSG_MAP.put(TOKEN_PREFIX + token.getId(), message);
        LOGGER.debug("add WorkflowMessage to map :" +message);
        // The message is stored before the latch is counted down, so a waiter released by the
        // latch finds it in the map.
        if (isNodeGroup(customToken.getCurrentNode())) {
            LOGGER.info("Enter the async node in NodeGroup :" + customToken + ",offer task-complete signal ");
            // Must match the key built in takeMessage, e.g. process 7 and token 42 give "7_42".
            String key = token.getProcessInstance().getId() + "_" + token.getId();
            ICountDownLatch latch = getCountDownLatch(key);
            latch.countDown();
            // If the waiter has already taken the message, it no longer needs this latch.
            if (!WF_INCOMING_MSG_MAP.containsKey(TOKEN_PREFIX + token.getId())) {
                latch.destroy();
            }
        }
        long elapsed = System.currentTimeMillis() - startTime;
        LOGGER.debug("Time taken to distributedMap().add()" + " - time:" + elapsed
                + " token:" + token.getId() + " uid:" + message.getMessageUID());
    }

    private static IClusterService getClusterService() {
        return ((IClusterService) ServiceRegistry.getDefault().lookup(IClusterService.class));
    }

    /**
     * Removes any incoming messages associated with the given token.
     *
     * @param token Token for which any queued messages are going to be removed.
     */
    private void removeFromMessageStore(Token token) {
        WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + token.getId());
        LOGGER.debug(token + ", removed message from message store");
    }

    public String getColleagueName() {
        return getClass().getName();
    }

    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }

    /**
     * Handles event received from the bus.
     *
     * @param event Event received
     */
    public void receive(final WorkflowEvent event) {
        if (event instanceof WorkflowProcessEvent) {
            final WorkflowProcessEvent e = (WorkflowProcessEvent) event;
            final Token token = e.getToken();

            switch (e.getType()) {
                case BRANCHED:
                case CRASHED:
                case FAILED:
                case CANCELLED:
                case STOPPED:
                    // Only templates with asynchronous messages keep entries here, so there is
                    // nothing to remove for any other template.
                    if (needStoreIncomingMessage(token)) {
                    	// Remove it from the message store
                    	removeFromMessageStore(token);
                    }
                    break;
            }
        }
        else if (event instanceof MessageRejectedEvent) {
            MessageRejectedEvent e = (MessageRejectedEvent) event;
            // Two-argument remove: the entry goes only if it still holds this rejected message. A
            // newer message stored afterwards stays.
            boolean removed = WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + e.getToken().getId(), e.getMessage());
            if (removed) {
                LOGGER.warn(e.getToken() + ", removed message [" + e.getMessage().getMessageUID() + "] from the message store");
            }
        }
    }

    private boolean needStoreIncomingMessage(Token token) {
        ProcessDefinition template = token.getProcessInstance().getProcessDefinition();
        return ((WorkflowTemplate) template).hasAsyncMessages();
    }

    /**
     * <p>
     * Takes the incoming message for the given token out of the distributed map. For an asynchronous
     * task-node in a NodeGroup, waits for the task-complete signal if no message is there yet.
     * </p>
     *
     * @param token token for which the incoming message is taken.
     * @throws IllegalArgumentException if token is null
     * @throws ActionException   if it is interrupted while waiting for the task-complete signal
     * @return The incoming workflow message from map.
     */
    @Override
    public WorkflowMessage takeMessage(Token token) {
        if (token == null) {
            throw new IllegalArgumentException("Token cannnot be null!");
        }

        Node tokenNode = token.getNode();
        if (isAsyncInNodeGroup(tokenNode)) {
            LOGGER.info("Enter the async node in NodeGroup :" + token + ",take task-complete signal ");
            String key = token.getProcessInstance().getId() + "_" + token.getId();
            ICountDownLatch latch = getCountDownLatch(key);
            try {
                // The map is checked before waiting. If the offer side already counted down to
                // zero, getCountDownLatch has re-armed the latch to 1, and waiting would block
                // even though the message is present.
                WorkflowMessage message = WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + token.getId());
                if (message != null) {
                    LOGGER.debug(token + ", obtain task-complete signal without waiting.");
                    return message;
                }

                // After six hours without a signal, success is false and the code falls through to
                // the final remove, which may return null.
                boolean success = latch.await(6, TimeUnit.HOURS);
                LOGGER.info(token + ", obtain task-complete signal " + success);
            } catch (InterruptedException e) {
                throw new ActionException("Waiting for task-complete timeout", e);
            } finally {
                // The latch is destroyed on every exit, including the early return, so the name
                // starts fresh for the next wait.
                latch.destroy();
            }
        }

        // Returns null when no message is stored for the token.
        return WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + token.getId());
    }

    private static ICountDownLatch getCountDownLatch(String name) {
        IClusterService service = (IClusterService)
                ServiceRegistry.getDefault().lookup(IClusterService.class);
        ICountDownLatch countDownLatch = service.getInstance().getCountDownLatch(name);
        // trySetCount takes effect only when the count is zero, so whichever side gets the latch
        // first arms it and the other leaves it alone.
        countDownLatch.trySetCount(1);
        return countDownLatch;
    }

    /**
     * Check if specified the node is NodeGroup.
     * @param node The specified node to be checked.
     * @return true if the specified node is group node, otherwise false.
     */
    private static boolean isNodeGroup(Node node) {
        // Matched on the node's string form rather than its type.
        return node.toString().contains(NodeGroup.class.getSimpleName());
    }

    /**
     *  Check if specified the node is asynchronous task-node in NodeGroup.
     */
    private static boolean isAsyncInNodeGroup(Node node) {
        boolean result = false;
        if (node instanceof AutomaticTaskNode) {
            AutomaticTaskNode taskNode = AutomaticTaskNode.class.cast(node);
            if (taskNode.isAsyncInNodeGroup()) {
                result = true;
            }
        }
        return result;
    }

    /**
     *Check if it is paused while waiting for message in an Async Task node .
     */
    public static boolean isPasueAsyncMessageNode(CustomToken token) {
        boolean result = false;
        // Only a PAUSED token qualifies.
        if (token.getStatus() != ProcessStatus.PAUSED) return result;
        Node node = token.getCurrentNode();
        if (node instanceof AutomaticTaskNode) {
            AutomaticTaskNode taskNode = AutomaticTaskNode.class.cast(node);
            if (taskNode.getMessage() != null) result = true;
        }
        return result;
    }

    /**
     * marked a paused token is paused while waiting for message in an Async Task node.
     */
    public static void markedPausedAsynMessageNode(CustomToken token) {
        if (isPasueAsyncMessageNode(token)) {
            // The key uses ":" where the latch key uses "_", e.g. "7:42". The mark is visible only
            // to this thread.
            String customTokenKey = token.getProcessInstance().getId() + ":" + token.getId();
            PAUSE_ASYNC_MESSAGE_NODE_ID.set(customTokenKey);
        }
    }

    /**
     * Removing the local marked
     */
    public static void removeLocalMarked() {
        PAUSE_ASYNC_MESSAGE_NODE_ID.remove();
    }

    /**
     *Check if it is Marked paused,which it is in an Async Task node.
     */
    public static boolean isMarkedPausedAsynMessageNode(CustomToken token) {
        String customTokenKey = token.getProcessInstance().getId() + ":" + token.getId();
        // With no mark set on this thread, get() returns null and this returns false.
        return customTokenKey.equals(PAUSE_ASYNC_MESSAGE_NODE_ID.get());
    }
}
