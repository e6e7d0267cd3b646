/*
 * Publishes workflow messages to RabbitMQ through an IMessageSender and restores the connection
 * when it closes. publish stamps the publish time and source component on the message, computes a
 * RabbitMQ priority and passes control to sendMessage. sendMessage makes sure a create id exists,
 * serializes the message with the MessageConvertor and demands an acknowledgement. start opens the
 * sender's connection. On a failed start, and on a closed connection during publish, the code
 * calls recoveryConnection, which reconnects through ServiceLookup.forceExecute or throws
 * IllegalStateException.
 */
package com.sysavio.workflow.message.producer;

import com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender;
import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowExchangeType;
import com.rabbitmq.client.AlreadyClosedException;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;
import com.sysavio.workflow.message.util.MarshalException;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MessageProducer implements IMessageProducer, Service {

    private static final Logger LOGGER = Logger.getLogger(MessageProducer.class);

    public static final String MESSAGE_PRODUCER_SERVICE = "Workflow-Message-Producer";
    /**
     * Its getValue names the exchange handed to the sender on every publish.
     */
    public static final WorkflowExchangeType DEFAULT_WORKORDER_EXCHANGE = WorkflowExchangeType.COMPLETION;
    private IMessageSender messageSender;
    private MessageConvertor messageConvertor;
    private MessageQueuePriorityMapper priorityMapper;
    /**
     * Becomes true only when messageSender.start returns normally, not after a recovery; volatile
     * so other threads see the change.
     */
    private volatile Boolean inited = Boolean.FALSE;
    private boolean autoReConnect = true;
    /**
     * Milliseconds between reconnection attempts; replaced by the MQ configuration's network
     * recovery interval when one exists.
     */
    private long retryInterval = 3000L;
    /**
     * Time budget in milliseconds given to reconnection; WorkflowCreationMessageDispatcher may
     * override it through setConnectionTimeout.
     */
    private long connectionTimeout = 30000L;


    public MessageProducer(IMessageSender messageSender, MessageConvertor messageConvertor, MessageQueuePriorityMapper priorityMapper) {
        this.messageSender = messageSender;
        this.messageConvertor = messageConvertor;
        this.priorityMapper = priorityMapper;
        // Use the network recovery interval of the MQ configuration as the retry interval.
        if (messageSender.getMQConfiguration() != null) {
            this.retryInterval = messageSender.getMQConfiguration().getNetworkRecoveryInterval();
        }
    }


    /**
     * Publish the given message.
     *
     * @param message the message to be published.
     * @return The Create Id of this message.
     * @throws MessagePublishException if any failure during publishing, for example: failed to connect to RabbitMQ, failed to negotiate with RabbitMQ
     */
    public String publish(ComponentType sourceComponet, WorkflowMessage message) throws MessagePublishException {

        String queueName = DEFAULT_WORKORDER_EXCHANGE.getValue();

        // Computed from the argument before setSourceComponent runs, so any source component
        // already in the command plays no part; a null component yields 0.
        int priority = priorityMapper.calcuRabbitMQPriority(sourceComponet, message);
        try {
            // Stamped before sending so the serialized message carries its publish time.
            message.setPublishTime(System.currentTimeMillis());
            // Written into the command, so it is lost when the message has no command.
            message.setSourceComponent(sourceComponet);
            LOGGER.debug("message is bypass ratelimiter" + message);
            return sendMessage(queueName, priority, message);
        } catch (AlreadyClosedException e) {
            if (!autoReConnect) {
                throw new MessagePublishException("Failed to connect to RabbitMQ.", e);
            } else {
                //re-build the connection
                String msg = "Cannot connect to RabbitMq due to error " + e.getMessage() + ", try to re-setup the connection.";
                LOGGER.error(msg);
                // Throws IllegalStateException if the connection cannot be restored, so the resend
                // below runs only after a reported reconnect.
                recoveryConnection();
                //try to send message again
                return sendMessage(queueName, priority, message);
            }
        }
    }


    protected String sendMessage(String exchangeType, int priority, WorkflowMessage message) throws MessagePublishException {

        // An existing non-blank create id is kept, so resending a message reuses its id; otherwise
        // a new UUID is generated and written into the command.
        String createId = message.getCreateId();
        if (StringUtils.isBlank(createId)) {
            createId = createUUID();
            addCreateId(createId, message);
        }

        Boolean isAcked = Boolean.TRUE;

        String error = "Failed to publish message to RabbitMQ.";

        try {
            String messageBytes = messageConvertor.asString(message);
            LOGGER.debug("Message to be sent: " + messageBytes);
            // The returned flag tells whether the send was acknowledged; false becomes a
            // MessagePublishException below.
            isAcked = getMessageSender().send(exchangeType, priority, messageBytes);
            LOGGER.debug("Response to send action, isAck:  " + isAcked);


        } catch (IOException | MarshalException e) {
            // Serialization and I/O failures are both wrapped in MessagePublishException, while
            // AlreadyClosedException passes through to publish for the reconnect path.
            LOGGER.error(error, e);
            throw new MessagePublishException(error, e);
        }


        if (!isAcked) {
            throw new MessagePublishException(error);
        }

        // Returning the id lets callers learn a generated create id.
        return createId;
    }

    /**
     * Adds the given Create ID to the command of the message.
     */
    private void addCreateId(String createId, WorkflowMessage message) {

        // Uses the same CreateID parameter name that WorkflowMessage.getCreateId reads.
        message.getCommand().addParameter("CreateID", createId);
    }

    private String createUUID() {
        return CreateIDContextFactory.createJavaUUIDGenerator().newUUID();
    }

    public IMessageSender getMessageSender() {
        return messageSender;
    }

    public boolean isInitialized() {
        return inited;
    }

    /**
     * Start the connection to RabbitMQ, if the connection cannot be built, it is retried until the connection timeout,
     * after which an IllegalStateException is thrown.
     */
    public void start() {
        try {
            messageSender.start();
            inited = Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.warn("Failed to start the connection to RabbitMQ, try to reconnect  it  late.");
            // Either the connection comes back or IllegalStateException escapes from start.
            recoveryConnection();
        }
    }

    private void recoveryConnection() {
        // forceExecute receives connectionTimeout and retryInterval; a null or false result is
        // treated as failure.
        Boolean setup = (Boolean) ServiceLookup.forceExecute(() -> {
            messageSender.recoverConnection();
            return true;
        }, "Creating the connection to RabbitMQ ", connectionTimeout, retryInterval);

        if (setup != null && setup) {
            LOGGER.info("Re-Connected to RabbitMQ after last failure, ready to send  message now");
        } else {
            throw new IllegalStateException("The Connection is closed, and cannot re-setup it after 10 retries");
        }
    }


    @Override
    public void stop() {
        messageSender.stop();
    }

    public void setConnectionTimeout(long connectionTimeout) {
        // Read only when recoveryConnection runs, so a new value affects only later recovery
        // attempts.
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public String getServiceName() {
        return MessageProducer.MESSAGE_PRODUCER_SERVICE;
    }
}
