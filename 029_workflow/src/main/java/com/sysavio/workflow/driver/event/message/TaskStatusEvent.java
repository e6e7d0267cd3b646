/*
 * Base event for the outcome of a task message on a token. It holds the token, the message and,
 * for a ResourceGroupAware token, its resource group id.
 */
package com.sysavio.workflow.driver.event.message;

import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

public abstract class TaskStatusEvent extends WorkflowEvent {

    private static final long serialVersionUID = -5324834865042036900L;
    private Token token;
    private WorkflowMessage message;
    private Long resourceGroupId;

    public TaskStatusEvent(Object source, Token token, WorkflowMessage message) {
        super(source);
        this.token = token;
        this.message = message;
        // Read once at construction. The id stays null for other tokens, and later group changes
        // on the token are not reflected.
        if (token instanceof ResourceGroupAware) {
            this.resourceGroupId = ((ResourceGroupAware) token).getResourceGroupID();
        }
    }

    public Token getToken() {
        return token;
    }

    public ISource getExternalSource() {
        return message.getSource();
    }

    /**
     * @return the message
     */
    public WorkflowMessage getMessage() {
        return message;
    }

    /**
     * @return the resourceGroupId
     */
    public Long getResourceGroupId() {
        return resourceGroupId;
    }

    public boolean hasFailed() {
        // Only a nack message type counts as failure. Every other type is reported as not failed.
        return message.getType() == WorkflowMessage.MessageType.nack;
    }

}
