package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FileSubsystemWebservice;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/**
 * Implementation of message handler that provides useful implementations
 * and ease of use for non-async operations. Makes it easier to keep consistent
 * in error handling. All handlers should derive from this class.
 */
public abstract class AbstractMessageHandler implements MessageHandler {
  private static final Logger logger = Logger.getLogger(AbstractMessageHandler.class);
  /*
   * The private MessageUID that is returned on async message acks.
   */
  public static final String ASYNC_MESSAGE_UID = "070107";
  
  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.MessageHandler#handleMessage(com.sysavio.workflow.message.WorkflowMessage)
   */
  public WorkflowMessage handleMessage(WorkflowMessage message) {
    WorkflowMessage response = createEmptyResponseMessage(message);
    try {
      performOperation(message, response);
      boolean isAsync = FileSubsystemWebservice.isAsyncMessage(message);
      response.setType(isAsync ? WorkflowMessage.MessageType.notification : WorkflowMessage.MessageType.ack);
    } catch (Exception ex) {
      response.setType(WorkflowMessage.MessageType.nack);
      handleOperationException(ex, response);
    }
    return response;
  }
  
  /**
   * Perform the message's operation, put any data that the operation generates into
   * the response message.
   * 
   * @param message the message that needs to be processed.
   * @param response the response message that contains any resulting data.
   * @throws Exception if the operation fails.
   */
  protected abstract void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws Exception;
  
  
  /**
   * Default handler for an operation error exception. Will write some default
   * fields into the message payload such as error message and error stack. Will
   * log the exception.
   * 
   * @param ex the exception that the operation threw.
   * @param response the response message to populate with any error data.
   */
  protected void handleOperationException(Throwable ex, WorkflowMessage response) {
    writeErrorProperties(response, ex);
    logger.error("Failed to perform File Subsystem Operation: " + ex.getMessage(), ex);
  }
  
  /**
   * Create an empty response message that can be populated during message handling.
   * 
   * @param message the message to generate the response for.
   * @return the empty response message that corresponds to the given message.
   */
  protected WorkflowMessage createEmptyResponseMessage(WorkflowMessage message) {
    IMessageUID messageUID = message.getMessageUID();
    if(FileSubsystemWebservice.isAsyncMessage(message)) {
      messageUID = new MessageUIDImpl(ASYNC_MESSAGE_UID);
    }
    return new WorkflowMessage(messageUID, message.getKey());
  }
  
  /**
   * Write default error properties to the response message.
   * 
   * @param response the response message to write properties into.
   * @param ex the exception that occurs as a result of performing the operation.
   */
  protected void writeErrorProperties(WorkflowMessage response, Throwable ex) {
    WorkflowPayload payload = response.getPayload();
    StringWriter writer = new StringWriter();
    ex.printStackTrace(new PrintWriter(writer));
    payload.putValue("error-message", ex.getMessage());
    payload.putValue("error-stack", writer.toString());
  }
}
