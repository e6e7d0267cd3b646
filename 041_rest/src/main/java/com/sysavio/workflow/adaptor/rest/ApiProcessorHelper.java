/*
 * Static helpers for REST processors: one checks a priority string, and the other builds a
 * workflow creation command and publishes it through the message producer registered in the
 * default service registry.
 */
package com.sysavio.workflow.adaptor.rest;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.message.producer.MessagePublishException;

import java.util.Map;

/**
 * The helper of processing RESTful API request
 *
 */
public class ApiProcessorHelper {

    private ApiProcessorHelper() {
    }

    public static boolean validatePriority(String priority) {
        // Accepts only P1 through P20 with no leading zero: P15 matches the 1[0-9] branch, while
        // P0, P05 and P21 fail.
        String priorityReg = "^P([1-9]|1[0-9]|20)$";
        return priority.matches(priorityReg);
    }

    public static String sendWorkflowMessage(String template, String priority, Map<String, Object> variables) {
        // create the workflow process
        WorkflowMessage message = new WorkflowMessageBuilder().createMessage("010150")
            .createCommand().createId(CreateIDContextFactory.createJavaUUIDGenerator().newUUID())
            .templateName(template).priority(priority).variables(variables).build();
        // The producer is looked up again on each call; the string that publish returns is passed
        // back to the caller as the create id.
        IMessageProducer messageProducer = (IMessageProducer) ServiceRegistry.getDefault().lookup(IMessageProducer.class);
        try {
            return messageProducer.publish(ComponentType.WORKFLOW_UI, message);
        } catch (MessagePublishException e) {
            // A publish failure is rethrown as the unchecked RestException, so callers need no
            // catch.
            throw new RestException(e);
        }
    }
}
