/*
 * Waits for an incoming message addressed to the current token, then turns it into process state.
 * start takes the message from IIncomingMessageService and records a resource failure if the
 * message is a nack. It then throws if the message is a nack, and otherwise writes the message's
 * values into the writable variables of the node's task. Because validate throws on a nack, copy
 * runs only for a message that is not a nack.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IIncomingMessageService;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

/**
 * Abstract implementation of an action that will wait for a message
 * from an incoming service.
 * <p>
 * The following fields can be tuned by the process creator:
 * <li>receive the name of the incoming message to receive.
 */
public abstract class AbstractMessageReceiver extends AbstractMessageHandler {
    private static final long serialVersionUID = 1L;

    /**
     * The name of the incoming message that will be received.
     */
    protected String receive;

    private static final Logger LOGGER = Logger.getLogger(AbstractMessageReceiver.class);

    protected AbstractMessageReceiver() {
        super();
    }

    protected void start(ExecutionContext context) {
        WorkflowMessage response = receive(context);
        // The failure is logged before validate because validate throws on a nack, and logging
        // afterwards would never record it.
        logResourceFailure(response, context);
        validate(response);
        copy(response, context);
    }

    protected WorkflowMessage receive(ExecutionContext context) {
        CustomToken token = (CustomToken) context.getToken();
        IIncomingMessageService service = ServiceRegistry.getDefault().lookup(IIncomingMessageService.class);
        long start = System.currentTimeMillis();
        // The elapsed time around this call is logged only at debug level.
        WorkflowMessage message = service.takeMessage(token);

        if( LOGGER.isDebugEnabled() ){
            LOGGER.debug("Time taken to IIncomingMessageService.takeMessage() - time:" + (System.currentTimeMillis()-start) + " token:"+ token.getId());
        }

        LOGGER.info(token + " received async response: " + message.getMessageUID());
        return message;
    }

    protected void validate(WorkflowMessage response) {
        if (response.getType() == WorkflowMessage.MessageType.nack) {
            ActionException e = null;
            // A string "error-message" parameter becomes the cause's message, while any other type
            // yields an exception that carries only the NACK category name.
            Object o = response.getParameterValue("error-message");
            if (o instanceof String) {
                e = new ActionException(ErrorCategory.NACK.name(), new Exception((String) o));
            } else {
                e = new ActionException(ErrorCategory.NACK.name());
            }
            // The whole nack message is attached to the exception under "message" for whoever
            // handles it.
            e.setProperty("message", response);
            throw e;
        }
    }

    protected Collection<TaskVariable> getVariables(ExecutionContext context) {
        Collection<TaskVariable> variables = new ArrayList<TaskVariable>();
        // The token's node is cast to TaskNode, so this receiver can only run on task nodes.
        TaskNode node = (TaskNode) context.getToken().getNode();
        Set<Task> tasks = node.getTasks();
        if (tasks != null && !tasks.isEmpty()) {
            // Only the first task of the node's task set supplies the variable accesses, and the
            // others are ignored.
            return tasks.iterator().next().getTaskController().getVariableAccesses();
        } else {
            return variables;
        }
    }

    protected void copy(WorkflowMessage response, ExecutionContext context) {
        Collection<TaskVariable> variables = getVariables(context);

        WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();
        // The process lock is held for every variable write and released in the finally block,
        // even if a write throws.
        process.lock();
        try {
            for (TaskVariable variable : variables) {
                // Only mutable variables should be written to.
                if (!variable.isWritable()) {
                    continue;
                }
                String name = variable.getVariableName();
                // Look in both parameters and command parameters.
                Object value = response.getParameterValue(variable.getMappedName());
                if (value == null && response.getCommand() != null) {
                    value = response.getCommand().getParameterValue(variable.getMappedName());
                }
                LOGGER.debug("Writing variable " + name + " value " + value);
                // When neither place holds the mapped name, null is still passed on for the
                // variable.
                setContextVariable(context, variable, name, value);
            }
        } finally {
            process.unlock();
        }
    }
}
