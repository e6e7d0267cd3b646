package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Assert;

import org.apache.log4j.Logger;

/**
 * The dispatcher which sends the creation message to queue.
 */
public class WorkflowCreationMessageDispatcher implements Service {
  /** Setup timeout, 30 seconds. */
  private static final int SECONDS_30 = 30000;

  /** Used for service registry */
  public static final String SERVICE_NAME =
      "com.sysavio.workflow.message.producer.CreationMessageDispatcher";
  /** Log4J. */
  private static final Logger LOGGER = Logger
      .getLogger(WorkflowCreationMessageDispatcher.class);

  /** The Producer will be used only for Dispatcher. */
  private volatile MessageProducer producer;

  /**
   * Applied only to a newly created producer and only when positive; a looked-up producer keeps
   * its own timeout.
   */
  private long timeout;

  /**
   * Get instance of {@code WorkflowCreationMessageDispatcher}.
   * 
   * @return the singleton instance
   */
  public static WorkflowCreationMessageDispatcher getInstance() {
    return instance;
  }

  /**
   * Created eagerly when the class loads; the connection is still set up by start() or by the
   * first send.
   */
  private static WorkflowCreationMessageDispatcher instance = new WorkflowCreationMessageDispatcher();

  /** To check if the connection is established correctly. */
  private volatile boolean isInited = false;

  /**
   * {@inheritDoc}
   */
  @Override
  public void start() {
    this.start(SECONDS_30);
  }

  /**
   * Looks up or creates the producer and sets up the connection to RabbitMQ.
   * 
   * @param timeout
   *          the starting timeout
   */
  public void start(long timeout) {
    this.timeout = timeout;
    startProducer();
  }

  private void startProducer() {
    // Serializes starts, including the lazy ones triggered from sendCreationMessage.
    synchronized (this) {
      producer = lookupProducer();
      if (producer == null) {
        // No registered producer, create a new one;
        createProducer();
      }
      try {
        // An already initialized producer leaves isInited unchanged, so later sends repeat this
        // lookup.
        if (!producer.isInitialized()) {
          LOGGER.info("Try to setup the connection to RabbitMQ");
          producer.start();
          isInited = true;
        }
      }
      catch (Exception e) {
        LOGGER.error("Failed to create the RabbitMQ connection", e);
        // The original exception is logged; only its message is kept in the IllegalStateException.
        throw new IllegalStateException("Cannot create Message Producer due to "
            + e.getMessage());
      }
    }
  }

  /**
   * Creates a new producer and applies the connection timeout, if one is set.
   */
  private void createProducer() {
    try {
      producer = MessageProducerFactory.createMessageProducer();
      if (timeout > 0) {
        producer.setConnectionTimeout(timeout);
      }
    }
    catch (Exception e) {
      LOGGER.error("Failed to create the MessageProducer", e);
      throw new IllegalStateException(
          "Cannot create Message Producer due to " + e.getMessage());
    }
  }

  /**
   * @return a MessageProducer
   */
  private MessageProducer lookupProducer() {
    // Also stored in the field; null when nothing is registered, which leads to createProducer.
    producer =
        ServiceRegistry.getDefault().lookup(
            MessageProducer.class);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("lookup the MessageProducer is " + producer);
    }
    return producer;
  }

  /**
   * Try to re-start and setup the connection to RabbitMQ if it is not established yet.
   */
  private void reSetupConnectionIfNotReady() throws MessagePublishException {
    if (!isInited) {
      // To re-create the connection;
      synchronized (this) {
        if (!isInited) {
          startProducer();
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop() {
    // Failures are logged and swallowed so shutdown continues.
    try {
      if (producer != null) {
        producer.stop();
      }
    }
    catch (Exception e) {
      LOGGER.error("Failed to stop RabbitMQ Connection Service:", e);
    }
  }

  @Override
  public String getServiceName() {
    return SERVICE_NAME;
  }

  /**
   * Sends creation message with component type.
   * 
   * @param type
   *          the component type.
   * @param message
   *          the message which is sent to queue.
   * @return the create id to trace the message
   * @throws MessagePublishException
   *           throws if cannot send the message
   */
  public String sendCreationMessage(ComponentType type, WorkflowMessage message)
      throws MessagePublishException {
    // Only the type is checked here; the connection is set up lazily before publishing.
    Assert.notNull(type, "The ComponentType cannot be null.");
    reSetupConnectionIfNotReady();
    return producer.publish(type, message);
  }

  /**
   * Delegate to {@code sendCreationMessage}.
   * 
   * @param type
   *          the component type
   * @param message
   *          the message will be sent
   * @return the correlation ID.
   * @throws MessagePublishException
   *           can not send the message
   */
  public static String send(ComponentType type, WorkflowMessage message)
      throws MessagePublishException {
    // The measured time includes any lazy connection setup or recovery.
    long start = System.currentTimeMillis();
    String createdId =
        WorkflowCreationMessageDispatcher.getInstance().sendCreationMessage(
            type, message);
    long cost = (System.currentTimeMillis() - start);
    LOGGER.debug("Message has been delivered in " + cost
        + " ms. The create id is :" + createdId);
    return createdId;
  }
}
