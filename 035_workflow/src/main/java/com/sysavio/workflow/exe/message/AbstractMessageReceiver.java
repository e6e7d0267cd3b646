/*
 * Reads one asynchronous reply for the current token and stores it in the process. start takes a
 * message from the queue the message queue service keeps for the token, waiting until one arrives.
 * It then rejects a nack reply and writes the reply's parameters into the writable variables of
 * the node's task under the process lock. A missing queue or a failed take ends the action with an
 * ActionException.
 */
package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.exe.AbstractAction;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskController;

/**
 * Base class for reading async message from a resource
 * 
 *
 */
public abstract class AbstractMessageReceiver extends AbstractAction {
    private static final long serialVersionUID = 1L;
    protected String receive;
    private static final Logger LOGGER = Logger.getLogger(AbstractMessageReceiver.class);
    
    protected AbstractMessageReceiver() {
    }
    
    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.exe.AbstractAction#start(org.jbpm.graph.exe.ExecutionContext)
     */
    protected void start(ExecutionContext context) {
        // validate runs before copy, so a nack never writes its parameters into process variables.
        WorkflowMessage response = receive(context);
        validate(response);
        copy(response, context);
    }

    /**
     * Reads a message from a specific device
     * @param context
     * @return
     */
    protected WorkflowMessage receive(ExecutionContext context) {
        WorkflowMessage message = null;
        Token token = context.getToken();

        IMessageQueueService service = (IMessageQueueService)ServiceRegistry.getDefault().lookup(IMessageQueueService.class);
        // The queue is looked up per token; a null result is treated as an error rather than as no
        // message.
        BlockingQueue<WorkflowMessage> queue = service.getQueue(token);
        if (queue != null) {
            try {
            	long start = System.currentTimeMillis();
            	// take blocks with no timeout until a message arrives, so the executing thread
            	// waits here; the elapsed milliseconds are logged at debug level.
            	message = queue.take();
            	LOGGER.debug("Time taken to IMessageQueueService.queue().take() - time:" + (System.currentTimeMillis() - start) + " token:" + token.getId());
                LOGGER.info(token + " received async response: " + message.getMessageUID());
            } catch (Exception e) {
                // Any failure, including interruption, becomes an ActionException with the
                // original cause attached; interruption also keeps the thread's interrupt status.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new ActionException(token + ", error reading from message queue", e);
            }
        } else {
            throw new ActionException(token + ", message queue unavailable");
        }

        return message;
    }
    
    /**
     * Validates the response message
     * @param response
     */
    protected void validate(WorkflowMessage response) {
        // check to see if nack came in
        if (response.getType() == WorkflowMessage.MessageType.nack) {
            ActionException e;
            // A String error-message parameter becomes the cause text, otherwise only the NACK
            // category name is carried; the response is attached under message.
            Object o = response.getParameterValue("error-message");
            if (o instanceof String) {
                e = new ActionException(ErrorCategory.NACK.name(), new Exception((String) o));
            } else {
                e = new ActionException(ErrorCategory.NACK.name());
            }
            e.setProperty("message", response);
            throw e;
        }
    }

    /**
     * Obtain all task variables for this action
     * @param context
     * @return
     */
    protected Collection<TaskVariable> getVariables(ExecutionContext context) {
        Collection<TaskVariable> variables = new ArrayList<TaskVariable>();
        // Variables come from the token's node rather than the context task. Only the first task
        // of the node's set is used, so with several tasks the set's iteration order decides. A
        // node without tasks yields an empty list, and copy then writes nothing.
        TaskNode node = (TaskNode)context.getToken().getNode();
        Set<Task> tasks = node.getTasks();
        if (tasks!=null && !tasks.isEmpty()) {
            Task t = tasks.iterator().next();
            TaskController taskController = t.getTaskController();
            return taskController.getVariableAccesses();
        }
        return variables;
    }
    
    /**
     * Copy the response parameters to this template task variables
     * @param response
     * @param context
     */
    protected void copy(WorkflowMessage response, ExecutionContext context) {
        Collection<TaskVariable> variables = getVariables(context);
        WorkflowProcess process = (WorkflowProcess)context.getToken().getProcessInstance();
        // The lock is released in finally, so a failing write cannot leave the process locked.
        process.lock();
        try {
            for (TaskVariable variable : variables) {
                if (variable.isWritable()) {
                    String name = variable.getVariableName();
                    // Looks up the mapped name in the reply's own parameters, then in its
                    // command's. A value found in neither is written as null.
                    Object value = response.getParameterValue(variable.getMappedName());
                    if (value==null && response.getCommand() != null) {
                        value = response.getCommand().getParameterValue(variable.getMappedName());
                    }
                    LOGGER.debug("Writing variable " + name + " value " + value);
                    setContextVariable(context, variable, name, value);
                } 
            }
        } finally {
            process.unlock();
        }
    }
}
