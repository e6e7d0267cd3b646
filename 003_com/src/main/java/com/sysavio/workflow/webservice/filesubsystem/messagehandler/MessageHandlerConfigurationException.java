/*
 * Checked exception for failures in reading the message handler configuration or in resolving or
 * creating a handler from it.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

public class MessageHandlerConfigurationException extends Exception {
  private static final long serialVersionUID = -2426886815530225477L;
  
  public MessageHandlerConfigurationException() {
  }
  
  public MessageHandlerConfigurationException(String message) {
    super(message);
  }
  
  /**
   * Keeps the underlying parser, I/O or reflection error as the cause.
   */
  public MessageHandlerConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public MessageHandlerConfigurationException(Throwable cause) {
    super(cause);
  }
}
