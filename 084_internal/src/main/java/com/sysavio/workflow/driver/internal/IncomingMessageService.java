/*
 * Keeps incoming workflow messages in a cluster-wide Hazelcast map keyed by "token-" plus the
 * token id, so a message offered for a token can later be taken on whichever node runs it.
 * offerMessage stores a message and takeMessage removes and returns it. For async task nodes
 * inside a node group, the two sides also meet through a distributed count-down latch named after
 * the process instance and token ids. After start registers the service with the mediator, receive
 * drops stored messages when tokens end abnormally or a message is rejected. A thread-local mark
 * records which paused token on a message-holding automatic task node the current thread is
 * handling.
 */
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
import org.jbpm.graph.exe.Token;

public class IncomingMessageService implements IIncomingMessageService, IColleague {

    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(IncomingMessageService.class));
    private static final String SERVICE_NAME = "Incoming Message Service";
    private static final String WORKFLOW_INCOMING_MESSAGE_STORE = "wfs-incoming-msg-store";
    private static final String TOKEN_PREFIX = "token-";

    /**
     * Static and shared by every instance; it is built at class load, so the cluster service
     * lookup must already resolve when the class is first used.
     */
    private static final IMap<Serializable, WorkflowMessage> WF_INCOMING_MSG_MAP = IncomingMessageService.getClusterService()
                    .getInstance().getMap(WORKFLOW_INCOMING_MESSAGE_STORE);
    /**
     * Holds "processInstanceId:tokenId" for the current thread only and stays set until
     * removeLocalMarked runs on that same thread.
     */
    private static final ThreadLocal<String> PAUSE_ASYNC_MESSAGE_NODE_ID = new ThreadLocal<>();

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void start() {
        // STARTING goes out before registration and STARTED after it, so receive sees mediator
        // events only once the service is registered.
        final IMediator mediator = DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));
        mediator.register(this);
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
    }

    @Override
    public void stop() {
        final IMediator mediator = DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));
        mediator.unregister(this);
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
    }

    @Override
    public void offerMessage(final Token token, final WorkflowMessage message) {
        CustomToken customToken = (CustomToken)token;
        if (customToken.getStatus() == ProcessStatus.ERROR) {
            LOGGER.debug("Do not offer task-complete message since token " + customToken+ " is error.");
            return;
        }
        final long start = System.currentTimeMillis();
        WF_INCOMING_MSG_MAP.put(TOKEN_PREFIX + token.getId(), message);
        LOGGER.debug("add WorkflowMessage to map :" + message);
        if (isNodeGroup(customToken.getCurrentNode())) {
            LOGGER.info("Enter the async node in NodeGroup :" + customToken + ",offer task-complete signal ");
            // The key must match the one built in takeMessage; for example, process instance 42
            // and token 7 give "42_7". If this side runs first, the latch is created at 1 and
            // counted down to 0, and takeMessage later finds the stored message before it ever
            // waits.
            String key = token.getProcessInstance().getId() + "_" + token.getId();
            ICountDownLatch latch = getCountDownLatch(key);
            latch.countDown();
            // If the waiter has already taken the message, it no longer needs this latch.
            if (!WF_INCOMING_MSG_MAP.containsKey(TOKEN_PREFIX + token.getId())) {
                latch.destroy();
            }
        }
        LOGGER.debug("Time taken to distributedMap().add() - time:"+(System.currentTimeMillis()-start)
                +" token:"+token.getId()+" uid:"+message.getMessageUID());
    }

    private static IClusterService getClusterService() {
        return ServiceRegistry.getDefault().lookup(IClusterService.class);
    }

    /**
     * Removes whatever is stored for the token, unlike the rejected-message path in receive, which
     * checks the stored value first.
     */
    private void removeFromMessageStore(Token token) {
        WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + token.getId());
        LOGGER.debug(token + ", removed message from message store");
    }

    @Override
    public String getColleagueName() {
        return this.getClass().getName();
    }

    @Override
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }

    @Override
    public void receive(final WorkflowEvent event) {
        // watching for any events for token removal from map...
        if (event instanceof WorkflowProcessEvent) {
            final WorkflowProcessEvent e = (WorkflowProcessEvent) event;
            final Token token = e.getToken();

            // Only these five event types clear the stored message, and only when the token's
            // template reports async messages; every other type leaves it in place.
            switch (e.getType()) {
                case BRANCHED:
                case CRASHED:
                case FAILED:
                case CANCELLED:
                case STOPPED:
                    if (needStoreIncomingMessage(token)) {
                        removeFromMessageStore(token);
                    }
                    break;
                default:
                    break;
            }
        } else if (event instanceof MessageRejectedEvent) {
            final MessageRejectedEvent e = (MessageRejectedEvent)event;
            // The two-argument remove deletes the entry only while it still equals the rejected
            // message, so a newer message stored for the same token survives.
            boolean removed = WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + e.getToken().getId(), e.getMessage());
            if (removed) {
                LOGGER.warn(e.getToken() + ", removed message [" + e.getMessage().getMessageUID()
                        + "] from the message store");
            }
        }
    }

    private boolean needStoreIncomingMessage(final Token token) {
        WorkflowTemplate template = (WorkflowTemplate)token.getProcessInstance().getProcessDefinition();
        return template.hasAsyncMessages();
    }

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
                WorkflowMessage message = WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + token.getId());
                if (message != null) {
                    LOGGER.debug(token + ", obtain task-complete signal without waiting.");
                    return message;
                }

                // A timeout returns false without throwing, and the remove below then yields null
                // unless a message was stored meanwhile. Interruption is rethrown as
                // ActionException.
                boolean success = latch.await(6, TimeUnit.HOURS);
                LOGGER.info(token + ", obtain task-complete signal " + success);
            } catch (InterruptedException e) {
                throw new ActionException("Waiting for task-complete timeout", e);
            } finally {
                latch.destroy();
            }
        }

        return WF_INCOMING_MSG_MAP.remove(TOKEN_PREFIX + token.getId());
    }


    @Override
    public boolean exist(WorkflowMessage message) {
        // Looks the entry up by the message's own key, so it is found only when that key's string
        // form equals the token id the message was stored under.
        return WF_INCOMING_MSG_MAP.containsKey(TOKEN_PREFIX + message.getKey().toString());
    }

    private static ICountDownLatch getCountDownLatch(String name) {
        IClusterService service = ServiceRegistry.getDefault().lookup(IClusterService.class);
        ICountDownLatch countDownLatch = service.getInstance().getCountDownLatch(name);
        // In Hazelcast, trySetCount only takes effect when the count is zero. A latch that is
        // still pending keeps its count, while a new or already released latch is set to 1.
        countDownLatch.trySetCount(1);
        return countDownLatch;
    }

    private static boolean isNodeGroup(Node node) {
        // Matches on the node's string form containing "NodeGroup", not on its type.
        return node.toString().contains(NodeGroup.class.getSimpleName());
    }

    /**
     * Returns true only for an AutomaticTaskNode flagged as async in a node group; any other node,
     * including null, gives false.
     */
    private static boolean isAsyncInNodeGroup(Node node) {
        boolean result = false;
        if (node instanceof AutomaticTaskNode) {
            AutomaticTaskNode taskNode = (AutomaticTaskNode) node;
            if (taskNode.isAsyncInNodeGroup()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true only when the token is PAUSED and its current node is an AutomaticTaskNode
     * whose message is non-null.
     */
    public static boolean isPasueAsyncMessageNode(CustomToken token) {
        boolean result = false;
        if (token.getStatus() != ProcessStatus.PAUSED) {
            return result;
        }
        Node node = token.getCurrentNode();
        if (node instanceof AutomaticTaskNode) {
            AutomaticTaskNode taskNode = (AutomaticTaskNode) node;
            if (taskNode.getMessage() != null) {
                result = true;
            }
        }
        return result;
    }

    public static void markedPausedAsynMessageNode(CustomToken token) {
        if (isPasueAsyncMessageNode(token)) {
            // Uses ':' as the separator, for example "42:7", unlike the '_' latch key;
            // isMarkedPausedAsynMessageNode builds the same form.
            String customTokenKey = token.getProcessInstance().getId() + ":" + token.getId();
            PAUSE_ASYNC_MESSAGE_NODE_ID.set(customTokenKey);
        }
    }

    public static void removeLocalMarked() {
        PAUSE_ASYNC_MESSAGE_NODE_ID.remove();
    }

    /**
     * Compares against this thread's mark only, so it is false on a thread that never marked the
     * token or after removeLocalMarked.
     */
    public static boolean isMarkedPausedAsynMessageNode(CustomToken token) {
        String customTokenKey = token.getProcessInstance().getId() + ":" + token.getId();
        return customTokenKey.equals(PAUSE_ASYNC_MESSAGE_NODE_ID.get());
    }
}
