/*
 * Base class for message handlers that runs a subclass's performOperation in a retry loop and
 * builds a response with the request's UID and key. handleMessage creates the empty response and
 * runs performOperationWithRetry. On success the response is marked ack; if any exception escapes,
 * it is marked nack and gets an error-message payload entry. One RetryFileOperation per handler
 * decides whether to retry and how long to pause; the constructor creates it through the
 * overridable initRetryFileOperation. Subclasses also get helpers to XML-encode objects and to
 * read or write string parameters.
 */
package com.sysavio.workflow.webservice.common;

import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessage.MessageType;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.sanmanager.dto.SANFile;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.messagehandler.MessageHandler;
import com.sysavio.workflow.webservice.common.util.FullPersistenceDelegate;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public abstract class AbstractMessageHandler implements MessageHandler {

  private static final Logger logger = Logger.getLogger(AbstractMessageHandler.class);

  /**
   * Built once per handler instance, and its retry counter is only zeroed when it is created, so
   * the count carries over between messages handled by the same handler.
   */
  private RetryFileOperation retryOperation;

  public AbstractMessageHandler() {
    // Calls an overridable method from the constructor, so a subclass override runs before that
    // subclass's own field initializers.
    initRetryFileOperation();
  }

  protected void initRetryFileOperation() {
    this.retryOperation = new RetryFileOperation();
  }

  @Override
  public WorkflowMessage handleMessage(WorkflowMessage message) {
    WorkflowMessage response = createEmptyResponseMessage(message);

    try {
      performOperationWithRetry(message, response);
    } catch (Exception ex) {
      response.setType(MessageType.nack);
      handleOperationException(ex, response);
    }

    return response;
  }

  /**
   * Loops until performOperation completes or throws something that is not retried. Only a
   * FileManagementException whose cause is an IOException is retried, and only while the retry
   * budget lasts. Example with 3 attempts: three IO failures each wait and retry, and a fourth is
   * rethrown. Any other exception from performOperation passes straight through to handleMessage.
   */
  private WorkflowMessage performOperationWithRetry(WorkflowMessage message, WorkflowMessage response) throws Exception {
    while (true) {
      try {
        performOperation(message, response);
        response.setType(MessageType.ack);
        // Logs retry totals only when at least one retry has been counted.
        retryOperation.printRetryInfo(true);
        return response;
      } catch (FileManagementException ex) {
        if (retryOperation.isValidException(ex)) {
          retryOperation.waitBeforeRetry();
          logger.debug("Out of sleep, retrying now..");
        } else {
          throw ex;
        }
      }
    }
  }

  protected abstract void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception;

  protected void handleOperationException(Throwable ex, WorkflowMessage response) {
    writeErrorProperties(response, ex);
    logger.error("Failed to perform File Subsystem Operation: " + ex.getMessage(), ex);
  }

  protected WorkflowMessage createEmptyResponseMessage(WorkflowMessage message) {
    IMessageUID messageUID = message.getMessageUID();
    // Copies the request's UID and key so the caller can match the response to its request.
    return new WorkflowMessage(messageUID, message.getKey());
  }

  /**
   * Only the exception message is stored in the payload, under error-message.
   */
  protected void writeErrorProperties(WorkflowMessage response, Throwable ex) {
    WorkflowPayload payload = response.getPayload();
    StringWriter writer = new StringWriter();
    PrintWriter pwriter = new PrintWriter(writer);
    ex.printStackTrace(pwriter);
    payload.putValue("error-message", ex.getMessage());
  }

  protected String serializeObject(Object obj) {
    OutputStream out = new ByteArrayOutputStream();
    BufferedOutputStream bOut = new BufferedOutputStream(out);
    XMLEncoder encoder = new XMLEncoder(bOut);
    // SANFile objects are encoded with FullPersistenceDelegate instead of XMLEncoder's default
    // delegate.
    encoder.setPersistenceDelegate(SANFile.class, new FullPersistenceDelegate());

    encoder.writeObject(obj);
    // Closing flushes the encoder and the buffered stream; reading out before this could return
    // incomplete XML.
    encoder.close();
    return out.toString();
  }

  protected String getParameterValue(WorkflowMessage message, String name) {
    Object valueObject = message.getParameterValue(name);
    // Non-string values, null and the empty string all come back as null, so callers need to test
    // only for null.
    String value = (valueObject instanceof String) ? (String) valueObject : null;
    return (value == null || value.isEmpty()) ? null : value;
  }

  protected void setParameterValue(WorkflowMessage message, String name, String value) {
    // Null is stored as the empty string.
    message.putValue(name, value == null ? "" : value);
  }

}
