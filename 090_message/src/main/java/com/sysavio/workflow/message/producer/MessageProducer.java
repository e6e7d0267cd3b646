package com.sysavio.workflow.message.producer;

import com.ericsson.cms.neptune.rabbitmq.sender.IMessageSender;
import com.ericsson.cms.neptune.rabbitmq.sender.MessageSender;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.service.ServiceNotReadyException;
import com.ericsson.cms.neptune.rabbitmq.workflow.WorkflowExchangeType;
import com.google.common.collect.Maps;
import com.rabbitmq.client.AlreadyClosedException;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceLookup;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;
import com.sysavio.workflow.message.util.MarshalException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A message producer will be responsible for send message to RabbitMQ server.
 * It relays on {@link IMessageSender} to send message as it concerned the ways of sending message.
 * 
 */
public class MessageProducer implements IMessageProducer, Service {

  /** Log4J. */
  private static final Logger LOGGER =
      Logger.getLogger(MessageProducer.class);
  /** For statistics, a service name. */
  public static final String MESSAGE_PRODUCER_SERVICE =
      "Workflow-Message-Producer";
  /**
   * The exchange used for all messages. The priority is bound to the ComponentType,
   * so all messages are same type;
   */
  public static final WorkflowExchangeType DEFAULT_WORKORDER_EXCHANGE =
      WorkflowExchangeType.COMPLETION;

  private IMessageSender messageSender;

  private MessageConvertor messageConvertor;

  private MessageQueuePriorityMapper priorityMapper;

  /**
   * Set only when messageSender.start() returns normally; a start that succeeds through
   * recoveryConnection leaves it false.
   */
  private volatile Boolean inited = false;

  /** When the connection is broken, we may wait the re-connection continue, then auto re-connection will be needed. */
  private boolean autoReConnect = true;

  /**
   * Create the instance.
   * 
   * @param messageSender
   *          the message sender
   * @param messageConvertor
   *          the messageConvertor
   * @param priorityMapper
   *          queue priority mapper
   */
  public MessageProducer(IMessageSender messageSender,
      MessageConvertor messageConvertor, MessageQueuePriorityMapper priorityMapper) {
    this.messageSender = messageSender;
    this.messageConvertor = messageConvertor;
    this.priorityMapper = priorityMapper;
    if (messageSender.getMQConfiguration() != null) {
      // Without a configuration the retry interval keeps its 3000 default; the field initializer
      // runs before this constructor body, so this assignment wins.
      retryInterval = messageSender.getMQConfiguration()
          .getNetworkRecoveryInterval();
    }
  }

  /**
   * Create the instance over a started RabbitMQ service, with the default convertor and priority
   * mapper.
   * 
   * @param service
   *          the RabbitMQ service
   */
  public MessageProducer(RabbitMQService service) {
    this(new MessageSender(service.getRabbitTemplate()), new MessageConvertor(),
        new MessageQueuePriorityMapper());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String publish(ComponentType sourceComponet, WorkflowMessage message)
      throws MessagePublishException {
    final String exchangeName = DEFAULT_WORKORDER_EXCHANGE.getValue();
    final int priority =
        priorityMapper.calcuRabbitMQPriority(sourceComponet, message);
    final Map<String, Object> headers = Maps.newHashMap();
    headers.put("sourceComponent", sourceComponet.toString());
    try {
      // The caller's message is modified: publish time and source component are stamped on it, and
      // the source component becomes the routing key.
      message.setPublishTime(System.currentTimeMillis());
      message.setSourceComponent(sourceComponet);
      LOGGER.debug("The message is bypass ratelimiter:" + message);
      // Only AlreadyClosedException triggers recovery; any other runtime failure propagates
      // unchanged.
      return this.sendMessage(exchangeName, headers, priority, message);
    } catch (AlreadyClosedException e) {
      // With auto reconnect off, a closed connection fails at once instead of blocking in
      // recovery.
      if (!autoReConnect) {
        throw new MessagePublishException("Failed to connect to RabbitMQ.", e);
      }
      final String msg = "Cannot connect to RabbitMq due to error "
          + e.getMessage() + ", try to re-setup the connection.";
      LOGGER.error(msg);
      // create the connection;
      this.recoveryConnection();
      // Single retry. The create id added by the first attempt is already on the message, so both
      // attempts carry the same id; a second AlreadyClosedException propagates.
      return this.sendMessage(exchangeName, headers, priority, message);
    }
  }

  /**
   * Sends the message to the IMessageSender. It will add a createId to the message before sending it.
   * 
   * @param exchangeType
   *          the exchange type
   * @param headers
   *          the headers
   * @param priority
   *          the priority
   * @param message
   *          the workflow message
   * @return the creationID of the workflow message
   * @throws MessagePublishException
   *           if the message cannot be sent
   */
  protected String sendMessage(String exchangeType, Map<String, Object> headers,
      int priority, WorkflowMessage message) throws MessagePublishException {
    // Add the create id if it is missing.
    String createId = message.getCreateId();
    // Blank covers null, empty and whitespace-only ids; an existing id is kept and returned
    // unchanged.
    if (StringUtils.isBlank(createId)) {
      createId = createUUID();
      addCreateId(createId, message);
    }
    String messageBytes = null;
    try {
      // Serialized after the create id is added, so the sent text contains it.
      messageBytes = messageConvertor.asString(message);
    } catch (IOException | MarshalException e) {
      String error = "Failed to convert the Workflow message to string.";
      LOGGER.error(error, e);
      throw new MessagePublishException(error + " Cause:" + e.getMessage(), e);
    }
    LOGGER.debug("Message to be sent: " + messageBytes);
    // Do the real publish.
    String routingKey =
        (message.getSourceComponent() != null) ? message.getSourceComponent()
            .toString() : "";
    Boolean isAcked =
        messageSender.send(exchangeType, routingKey, headers, priority,
            messageBytes);
    // A negative acknowledgement becomes a checked exception and no create id is returned.
    if (!isAcked) {
      throw new MessagePublishException("Failed to deliver the message");
    }
    return createId;
  }

  /**
   * Adds a create ID to the message.
   * 
   * @param createId
   *          the create ID to be added
   * @param message
   *          the workflow message
   */
  private void addCreateId(String createId, WorkflowMessage message) {
    // The create id is added as a command parameter.
    message.getCommand().addParameter("CreateID", createId);
  }

  /**
   * Creates a UUID that will be assigned to a Workflow message.
   * 
   * @return a valid UUID
   */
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
   * Starts the message sender; if the connection cannot be established, tries to recover it.
   */
  @Override
  public void start() {
    try {
      messageSender.start();
      inited = true;
    } catch (ServiceNotReadyException e) {
      LOGGER
          .error("Failed to start Message Producer due to fatal reason:"
              + e.getMessage());
      // Treated as fatal: no recovery attempt is made.
      throw e;
    } catch (Exception e) {
      // Any other exception raise means the connection is not yet established. this error should be
      // recovered late.
      LOGGER
          .warn("Failed to start the connection to RabbitMQ, try to reconnect  it  late.");
      // Any other failure is taken as a connection not yet up and goes straight to recovery.
      this.recoveryConnection();
    }
  }

  /** Used for recover the broken connection if fatal exception or exception occurred. */
  private void recoveryConnection() {
    // The retry loop is delegated to ServiceLookup.forceExecute with connectionTimeout and
    // retryInterval.
    Boolean setup =
        ServiceLookup.forceExecute(() -> {
          messageSender.recoverConnection();
          return true;
        }, "Creating the connection to RabbitMQ ", connectionTimeout,
            retryInterval);
    // A null or false result is fatal; the IllegalStateException is unchecked, so it can escape
    // both publish and start.
    if (setup == null || !setup) {
      throw new IllegalStateException(
          "The Connection is closed, and cannot re-setup it after 10 retries");
    } else {
      LOGGER
          .info("Re-Connected to RabbitMQ after last failure, ready to send  message now");
    }
  }

  /** Close the connection to RabbitMQ. */
  @Override
  public void stop() {
    messageSender.stop();
  }

  private long retryInterval = 3000L;

  private long connectionTimeout = 30000L;

  /**
   * Only affects recovery attempts made after this call.
   */
  public void setConnectionTimeout(long connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  /**
   * Sets how long a publish waits for the broker to confirm the message.
   */
  public void setWaitForConfirmMilli(int waitForConfirmMilli) {
    messageSender.setWaitForConfirmMilli(waitForConfirmMilli);
  }

  @Override
  public String getServiceName() {
    return MESSAGE_PRODUCER_SERVICE;
  }

}
