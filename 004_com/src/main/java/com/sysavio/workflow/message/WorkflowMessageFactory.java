/*
 * Builds WorkflowMessage instances and sets their type, their source and, for control messages, a
 * response destination. Every message is created through createWorkflowMessage, which sets the
 * source to a workflow device. A control message gets a new UID and, optionally, a key generated
 * from the token of the execution context. Ack and nack messages reuse the UID and key of the
 * message they answer and get no response destination.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;
import com.sysavio.workflow.message.util.IMessageKeyGenerationStrategy;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.DeviceTypeUtil;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Creates the messages used throughout the system.
 */
public class WorkflowMessageFactory {

	private static final Logger logger = Logger.getLogger(WorkflowMessageFactory.class);
	

	public static WorkflowMessage createControlMessage(String uid) {
		IMessageUID messageUid = new MessageUIDImpl(uid);
		WorkflowMessage message = createWorkflowMessage(messageUid, null, WorkflowMessage.MessageType.control);
        // The response destination is read from application properties on every call. Any failure
        // reaches the caller as a RuntimeException.
        message.setResponseDestination(createResponseDestination());
        return message;
    }
	
	// For situations when MessageKey is needed
	public static WorkflowMessage createControlMessage(String uid, ExecutionContext ec) {
		IMessageKey key = createMessageKey(ec);
		IMessageUID messageUid = new MessageUIDImpl(uid);
		WorkflowMessage message = createWorkflowMessage(messageUid, key, WorkflowMessage.MessageType.control);
        message.setResponseDestination(createResponseDestination());
        return message;
	}
	
	public static WorkflowMessage createAckMessage(WorkflowMessage message) {
		// The reply copies the UID and the key but not the payload; the WorkflowMessage
		// constructor gives it a new, empty payload.
		return createWorkflowMessage(message.getMessageUID(), message.getKey(), WorkflowMessage.MessageType.ack);
	}
	
	public static WorkflowMessage createNackMessage(WorkflowMessage message) {
		return createWorkflowMessage(message.getMessageUID(), message.getKey(), WorkflowMessage.MessageType.nack);
	}

	protected static WorkflowMessage createWorkflowMessage(IMessageUID uid, IMessageKey key, WorkflowMessage.MessageType type) {
		WorkflowMessage message = new WorkflowMessage(uid, key, type);
		message.setSource(createSource());

		// uid must not be null here, because its UID is read for this log message.
		logger.debug("Creating Message with UID: " + uid.getUID());
		
		return message;
	}
	
	protected static ISource createSource() {
		return (ISource)DeviceTypeUtil.createWorkflowDevice();
	}
	
	protected static IDestination createResponseDestination() {
		logger.debug("Creating the response destination...");
		
		IDestination responseDestination = null;
		try {
			ApplicationProperties properties = ApplicationProperties.getInstance();
			// Both properties are passed to DeviceTypeUtil.createDevice and the result is cast to
			// IDestination. A device that is not a destination raises a ClassCastException, which
			// is wrapped like any other error.
			String connectionType = properties.getProperty("ResponseDestination.ConnectionType");
			String connectionString = properties.getProperty("ResponseDestination.ConnectionString");
	        responseDestination = (IDestination)(DeviceTypeUtil.createDevice(connectionType, connectionString));
	        return responseDestination;
		} catch(Exception ex) {
			throw new RuntimeException("Response destination cannot be set", ex);
		}
	}
	
	protected static IMessageKey createMessageKey(ExecutionContext ec) {
		// A new DefaultMessageKeyGenerator is created for each key, and it uses only the token of
		// the execution context.
		IMessageKeyGenerationStrategy keyGenStrategy = new DefaultMessageKeyGenerator();
		IMessageKey key = keyGenStrategy.generate(ec.getToken());
		logger.debug("Message Key Created: " + key);
		return key;
	}
}
