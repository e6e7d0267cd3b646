/*
 * Turns a UI request into a work-order creation command and publishes it. send builds a command
 * message under a fixed message code with a freshly generated UUID, the template name derived from
 * the given name, the priority's string form and the caller's variables. It then publishes the
 * message as a WORKFLOW_UI component through the registered message producer.
 */
package com.sysavio.workflow.comm.routing.impl;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.internal.TemplateNameUtil;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.createid.CreateIDContextFactory;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.message.producer.MessagePublishException;

import java.util.Map;

/**
 * The UIRequestRouter handles processes initiated by the UI.
 * 
 * It creates and publishes a command message to create a workorder off of the
 * template specified in the UI request.
 */
public class UIRequestRouter {

    /**
     * Returns the string the producer's publish call returns; a publish failure propagates as
     * MessagePublishException.
     */
    public String send(String name, ProcessPriority priority, Map<String, Object> variables) throws MessagePublishException {
        WorkflowMessage message = buildWorkOrderCreationMessage(name, priority, variables);
        IMessageProducer messageProducer = ServiceRegistry.getDefault().lookup(IMessageProducer.class);
        return messageProducer.publish(ComponentType.WORKFLOW_UI, message);
    }
    
    /**
     * priority is turned into text with toString, so it must not be null.
     */
    private WorkflowMessage buildWorkOrderCreationMessage(String name, ProcessPriority priority, Map<String, Object> variables) {
        return new WorkflowMessageBuilder()
            .createMessage("010150")
            .createCommand()
                .createId(createUUID())
                .templateName(TemplateNameUtil.getTemplateName(name))
                .priority(priority.toString())
                .variables(variables)
            .build();
    }
    
    /**
     * Each call asks the factory for a new Java UUID generator and draws one id from it.
     */
    private String createUUID() {
        return CreateIDContextFactory.createJavaUUIDGenerator().newUUID();
    }
}
