package com.sysavio.workflow.message.producer;

/**
 * Thrown when a message cannot be published to the message broker.
 */
public class MessagePublishException extends Exception {

  private static final long serialVersionUID = -3045327760957419164L;

  public MessagePublishException(String message) {
    super(message);
  }

  public MessagePublishException(String message, Throwable cause) {
    super(message, cause);
  }
}
