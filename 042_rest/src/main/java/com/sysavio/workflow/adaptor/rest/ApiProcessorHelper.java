package com.sysavio.workflow.adaptor.rest;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.message.producer.MessagePublishException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ApiProcessor helper, such as validatePriority.
 *
 */
public class ApiProcessorHelper {

	/**
	 * Static helper methods only; no instances.
	 */
	private ApiProcessorHelper(){
		
	}
	
	/**
	 * Validate the priority which must be like P1, P2 ... P20.
	 * 
	 * @param arg the priority String
	 * @return true if it is valid, otherwise it will return false.
	 */
	public static boolean validatePriority(String arg) {
		// Accepts P1 to P20 only; P0, P21 and P01 are rejected. A null argument throws
		// NullPointerException.
		return arg.matches("^P([1-9]|1[0-9]|20)$");
	}
	
	/**
	 * Send the workflow message to the workflow server
	 * 
	 * @param templateName the name of workflow template
	 * @param selectorKey the selector name of workflow template
	 * @param priority the priority of the message
	 * @param variables the variables of the message
	 * @return the createId of the message
	 */
	public static String sendWorkflowMessage(String templateName, String selectorKey, String priority,
        Map<String, Object> variables) {

		// workflowMessage
		WorkflowMessageBuilder messageBuilder = new WorkflowMessageBuilder().createMessage(StringUtils.defaultIfEmpty(selectorKey, "010150"))
		        .createCommand().createId(CreateIDContextFactory.createJavaUUIDGenerator().newUUID()).priority(priority)
		        .variables(variables);
		
		// A null or empty template name is left unset on the builder.
		if (StringUtils.isNotEmpty(templateName)) {
			messageBuilder.templateName(templateName);
		}
		// Requires an IMessageProducer registered with the default ServiceRegistry.
		IMessageProducer messageProducer = ServiceRegistry.getDefault()
		        .lookup(IMessageProducer.class);
		// The failure is rethrown unchecked, since this method declares no checked exceptions.
		try {
			return messageProducer.publish(ComponentType.WORKFLOW_UI, messageBuilder.build());
		} catch (MessagePublishException e) {
			throw new RestException(e);
		}
	}
}
