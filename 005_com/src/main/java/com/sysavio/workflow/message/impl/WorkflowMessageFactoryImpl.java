/*
 * Builds control-type workflow messages from a string UID. Each message goes through
 * createWorkflowMessageImpl, which wraps the UID, key and type in a WorkflowMessage and sets the
 * workflow device as its source. Both control builders then attach a response destination built
 * from application properties. The variant that takes an execution context also derives a message
 * key from the context's token, while the other leaves the key null. A failure to build the
 * response destination reaches the caller of either builder as a RuntimeException.
 */
package com.sysavio.workflow.message.impl;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;
import com.sysavio.workflow.message.util.IMessageKeyGenerationStrategy;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.DeviceTypeUtil;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

public class WorkflowMessageFactoryImpl extends WorkflowMessageFactory {

  private static final Logger logger = Logger.getLogger(WorkflowMessageFactoryImpl.class);

  @Override
  protected WorkflowMessage createControlMessageImpl(String uid) {
    IMessageUID messageUid = new MessageUIDImpl(uid);

    // There is no execution context here, so the message key is null.
    WorkflowMessage message = createWorkflowMessageImpl(messageUid, null, WorkflowMessage.MessageType.control);

    message.setResponseDestination(createResponseDestination());
    return message;
  }

  @Override
  protected WorkflowMessage createControlMessageImpl(String uid, ExecutionContext ec) {

    IMessageKey key = createMessageKey(ec);

    IMessageUID messageUid = new MessageUIDImpl(uid);

    WorkflowMessage message = createWorkflowMessageImpl(messageUid, key, WorkflowMessage.MessageType.control);

    message.setResponseDestination(createResponseDestination());
    return message;
  }

  /**
   * Shared by both control builders; uid must be non-null, since its getUID value is logged before
   * returning.
   */
  protected WorkflowMessage createWorkflowMessageImpl(IMessageUID uid, IMessageKey key,
      WorkflowMessage.MessageType type) {
    WorkflowMessage message = new WorkflowMessage(uid, key, type);

    // Message source is always the WorkflowDevice.
    message.setSource(createSource());
    logger.debug(new StringBuilder("Creating Message with UID: ").append(uid.getUID()).toString());

    return message;
  }

  private ISource createSource() {
    return (ISource) DeviceTypeUtil.createWorkflowDevice();
  }

  /**
   * @return IDestination object created using information from the application
   *         properties file.
   */
  private IDestination createResponseDestination() {

    logger.debug("Creating the response destination...");
    IDestination responseDestination = null;
    try {

      ApplicationProperties properties = ApplicationProperties.getInstance();

      // Both properties are looked up for every message; nothing is cached in this class.
      String connectionType = properties.getProperty("ResponseDestination.ConnectionType");
      String connectionString = properties.getProperty("ResponseDestination.ConnectionString");

      responseDestination = (IDestination) DeviceTypeUtil.createDevice(connectionType, connectionString);

    } catch (Exception ex) {
      // Any exception, including a failed cast to IDestination, becomes an unchecked
      // RuntimeException, so the already created message is never returned to the caller.
      throw new RuntimeException("Response destination cannot be set", ex);
    }

    return responseDestination;
  }

  private IMessageKey createMessageKey(ExecutionContext ec) {
    // A new generator is made on each call, and the key is computed from the context's token
    // alone.
    IMessageKeyGenerationStrategy keyGenStrategy = new DefaultMessageKeyGenerator();
    IMessageKey key = keyGenStrategy.generate(ec.getToken());

    logger.debug(new StringBuilder("Message Key Created: ").append(key).toString());

    return key;
  }
}
