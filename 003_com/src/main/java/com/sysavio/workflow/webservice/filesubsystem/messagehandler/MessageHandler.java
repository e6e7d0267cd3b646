package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * Interface that all message handling classes must conform to. Whenever a workflow message
 * arrives, the message handler factory is used to pick which handler will be used to handle the
 * message. The handler class takes the message and processes it, putting any output into the response
 * message and returning it.
 */
public interface MessageHandler {
  /**
   * Handle the given message and return any response that should be returned.
   * 
   * @param message the message that must be handled.
   * @return the response message for the handled message.
   */
  public WorkflowMessage handleMessage(WorkflowMessage message);
}
