package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/**
 * The abstract class for handling messages received by the broker client and
 * sending a corresponding result/error back to the broker via a message.
 */
public abstract class AbstractMessageHandler implements MessageHandler {

    /** the logger. */
    private static final Logger logger = Logger.getLogger(AbstractMessageHandler.class);

    /**
     * {@inheritDoc}
     * 
     */
    public WorkflowMessage handleMessage(WorkflowMessage message) {

        // create the output message to return:
        WorkflowMessage response = new WorkflowMessage(message.getMessageUID());
        // create the payload, so it can always be populated if there is an error:
        WorkflowPayload outPayload = new WorkflowPayload();
        response.setPayload(outPayload);
        // prepare the response message body - i.e. setup the correct UID and key:
        try {
            // prepare the response message:
            prepareResponseMessage(message, response);
            // perform the file management operation and populate the response message:
            performOperation(message, response);

            // if we get here without an exception, then mark the message as an ack:
            response.setType(WorkflowMessage.MessageType.ack);
        } catch (Exception ex) {
            // populate the error information, and mark the message as a NACK:
            response.setType(WorkflowMessage.MessageType.nack);
            handleOperationException(ex, response);
        }
        return response;
    }

    /**
     * Perform the file system operation that the message handler subclass is
     * implementing. This method should perform the work requested in the message
     * and populate all the required properties on the outgoing response message.
     * 
     * @param message
     *            the incoming client message.
     * @param response
     *            the outgoing response message.
     * @throws Exception
     *             the exception
     */
    protected abstract void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception;

    /**
     * Handle exception that was thrown when performing the file system operation.
     * This method should log the error and populate the correct attributes in the
     * response message to communicate back to the client that something went wrong.
     * Normally you should not need to override this method from the base class, as
     * this will ensure the same exception information is sent back to the client
     * for all message handler implementations.
     * 
     * @param ex
     *            the exception that occurred while performing the file system
     *            operation.
     * @param response
     *            the response being prepared for return to the client.
     */
    protected void handleOperationException(Throwable ex, WorkflowMessage response) {
        // set the exception information on the response message:
        writeErrorProperties(response, ex);

        // log the error:
        logger.error("Failed to perform File Subsystem Operation: " + ex.getMessage(), ex);
    }

    /**
     * Prepare response for returning back to the original client. The method should
     * setup any required information on the response before it is sent back to the
     * client. By default, this method will setup the key and UID required for the
     * response, so the client can match the reply to the original request.
     * 
     * @param message
     *            the original message that was received.
     * @param response
     *            the response message that will be sent back to the client.
     */
    protected void prepareResponseMessage(WorkflowMessage message, WorkflowMessage response) {
        // prepare the response:
        // set the UID - the type of the message is set by handleMessage:
        response.setMessageUID(message.getMessageUID());
        // set the unique key for the response:
        response.setKey(message.getKey());
    }

    /**
     * Write the error properties to the response message when the operation failed.
     * 
     * @param response
     *            the response message being prepared.
     * @param ex
     *            the ex
     */
    protected void writeErrorProperties(WorkflowMessage response, Throwable ex) {
        WorkflowPayload payload = response.getPayload();
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        payload.putValue(MessageParameters.ERROR_MESSAGE, ex.getMessage());
        payload.putValue(MessageParameters.ERROR_STACK, writer.toString());
    }

}
