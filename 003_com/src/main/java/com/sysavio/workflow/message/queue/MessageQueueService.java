package com.sysavio.workflow.message.queue;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.event.MessageRejectedEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.service.ICacheService;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * MessageQueueService is a singleton service that provides a message queue for
 * Workflow tokens.
 * <p>
 */
public class MessageQueueService implements IMessageQueueService, IColleague {

    /** Singleton instance */
    private static MessageQueueService instance = new MessageQueueService();

    /** Token/Queue Mappings */
    private Map<Token, BlockingQueue<WorkflowMessage>> queues = new HashMap<Token, BlockingQueue<WorkflowMessage>>();

    /** Lock to maintain thread safety */
    private static final Lock lock = new ReentrantLock();

    /** Service name */
    private static final String SERVICE_NAME = "Message Queue";

    /** Logger */
    private static final Logger logger = Logger.getLogger(MessageQueueService.class);

    /** Default constructor */
    private MessageQueueService() {
    }

    /**
     * Get instance of message queue service
     * 
     * @return Message queue service instance
     */
    public static MessageQueueService getService() {
        return instance;
    }

    /** Service name. */
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /** Start service and create queues for Tokens ahead of time */
    public void start() {
        // Registering before the cache scan means process events raised during the scan are still
        // received.
        DefaultMediator.getInstance().register(this);

        // Prepare queues
        ICacheService<WorkflowProcess> cache = EngineDriver.getInstance().getCache();
        // At start, queues are built only for cached tokens in QUEUED status. Other tokens get a
        // queue only through later process events.
        for (Serializable id : cache.getKeys()) {
            WorkflowProcess process = cache.get(id);
            for (CustomToken token : process.findAllTokens()) {
                if (token.getStatus() == ProcessStatus.QUEUED) {
                    createQueue(token);
                }
            }
        }
    }

    /** Stop message queue service and clear out any residual queues */
    public void stop() {
        lock.lock();
        try {
            // Entries are dropped from the map under the lock. Unlike removeQueue, the queues
            // themselves are not cleared, so a holder of one keeps its messages.
            Iterator<Map.Entry<Token, BlockingQueue<WorkflowMessage>>> i =
                    queues.entrySet().iterator();
            while (i.hasNext()) {
                i.next();
                i.remove();
            }
        } finally {
            lock.unlock();
        }

        DefaultMediator.getInstance().unregister(this);
    }

    /** {@inheritDoc} */
    public void addMessage(Token token, WorkflowMessage message) {
        IMessageUID uid = message.getMessageUID();
        BlockingQueue<WorkflowMessage> queue = getQueue(token);
        // A message for a token without a queue is dropped with only a warning. The caller is not
        // told.
        if (queue == null) {
            // No queue for the token so we can't accept the message
            logger.warn(token + ", message queue unavailable, rejecting " + uid);
            return;
        }

        // A non-empty queue means earlier messages are still waiting to be taken.
        if (queue.size() > 0) {
            // log only if there's a message to process (just for debug'ing)
            logger.warn(token + ", queue size is " + queue.size());
        }

        logger.debug(token + ", adding message " + uid);
        // The queue is unbounded, so add does not fail for lack of capacity.
        queue.add(message);
    }

    /** {@inheritDoc} */
    public BlockingQueue<WorkflowMessage> getQueue(Token token) {
        BlockingQueue<WorkflowMessage> queue = null;
        lock.lock();
        try {
            // Only the map lookup is locked. The returned LinkedBlockingQueue is used outside the
            // lock and is itself thread-safe.
            queue = queues.get(token);
        } finally {
            lock.unlock();
        }
        return queue;
    }

    /** Create a queue for a token */
    private BlockingQueue<WorkflowMessage> createQueue(Token token) {
        // A token that already has a queue gets a new one. Messages left in the old queue can no
        // longer be reached through the service.
        BlockingQueue<WorkflowMessage> queue = new LinkedBlockingQueue<WorkflowMessage>();
        lock.lock();
        try {
            queues.put(token, queue);
        } finally {
            lock.unlock();
        }
        logger.debug(token + ", created message queue");
        return queue;
    }

    /** Destroy a queue for a token */
    private void removeQueue(Token t) {
        BlockingQueue<WorkflowMessage> queue = null;
        lock.lock();
        try {
            queue = queues.remove(t);
        } finally {
            lock.unlock();
        }
        // The queue is emptied outside the lock after leaving the map. Anyone still holding it
        // sees pending messages discarded.
        if (queue != null) {
            queue.clear();
        }
        logger.debug(t + ", removed message queue");
    }

    /** {@inheritDoc} */
    public String getColleagueName() {
        return this.getClass().getName();
    }

    /** {@inheritDoc} */
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.NORMAL;
    }

    /** Receive workflow process and message rejection events */
    public void receive(WorkflowEvent event) {

        // Queue lifecycle follows workflow process events
        if (event instanceof WorkflowProcessEvent) {
            WorkflowProcessEvent e = (WorkflowProcessEvent) event;
            Token token = e.getToken();
            // A queue exists only while the token can take messages. It is created on create,
            // resume or join, and removed on branch, pause, failure, cancel or stop. Other event
            // types leave the queue alone.
            switch (e.getType()) {

                // Create/Start
                case CREATED:
                case RESUMED:
                case JOINED:
                    createQueue(token);
                    break;

                // Destroy/Stop
                case BRANCHED:
                case PAUSED:
                case FAILED:
                case CANCELLED:
                case STOPPED:
                    removeQueue(token);
                    break;

                default:
                    break;
            }
        } else if (event instanceof MessageRejectedEvent) {
            MessageRejectedEvent e = (MessageRejectedEvent) event;
            // Remove rejected messages from the queue
            BlockingQueue<WorkflowMessage> queue = getQueue(e.getToken());
            boolean removed = queue != null && queue.remove(e.getMessage());
            if (removed) {
                logger.warn(e.getToken() + ", removed message [" + e.getMessage().getMessageUID()
                        + "] from queue");
            }
        }
    }
}
