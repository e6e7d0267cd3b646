package com.sysavio.workflow.message.producer;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * {@code MessageProducer} is abstraction of message publication. It provide sending message pre-defined types of
 * messages.
 * <p>
 * Implement class can send the message on the way which it wants.
 * </p>
 */
public interface IMessageProducer {

  /**
   * Publishes the workflow message with component type.
   * 
   * @param sourceComp
   *          the componet type of the source
   * @param message
   *          the workflow message which will be published
   * @return the create id to trace the message
   * @throws MessagePublishException
   *           throws if cannot send the message
   */
  String publish(ComponentType sourceComp, WorkflowMessage message)
      throws MessagePublishException;
}
