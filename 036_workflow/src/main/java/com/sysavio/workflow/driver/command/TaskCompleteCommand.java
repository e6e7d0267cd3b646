package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.service.IMessageStoreService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.CommandException;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * Commands can be sent to a token 'waiting' on a task node.
 * <p>
 * In the case where the message is not sent to a manual task node it is just stored in
 * {@link IMessageStoreService} for the task node to retrieve later.
 * </p>
 * <p>
 * If the message is sent to a manual task node and an open {@link TaskInstance} exists then
 * the variables are copied to the instance, and the instance is ended, or the token
 * failed if the message is a nack.
 */
public class TaskCompleteCommand extends BaseTokenCommand {
    private static final long serialVersionUID = 4386596988441541175L;
    private static final Logger LOGGER = Logger.getLogger(TaskCompleteCommand.class);

    public TaskCompleteCommand(WorkflowMessage message) {
        super(message);
    }

    @Override
    protected WorkflowMessage executeImpl(Token token) {
        try {
            // Only a manual task node handles the message at once; any other node gets it stored
            // so that node's own handler can read it later.
            if (token.getNode() instanceof ManualTaskNode) {
                TaskInstance ti = getTaskInstance(token);
                if (ti == null) {
                    // With no open task instance for this token, nothing is changed and no
                    // TaskCompleteEvent is sent.
                    return createErrorResponse("No suitable manual task found");
                }
                // Variables are copied before the nack check, so a failed token still carries the
                // values the message supplied.
                copyVariables(ti);
                if (message.getType() == WorkflowMessage.MessageType.nack) {
                    ((CustomToken) token).fail(ErrorCategory.NACK, (String) message.getParameterValue("error-message"));
                } else {
                    ti.end();
                }
            } else {
                // Store the message
                IMessageStoreService service = (IMessageStoreService) ServiceRegistry.getDefault().lookup(
                        IMessageStoreService.class);
                service.addMessage(token, message);
            }
        } catch (CommandException e) {
            // A CommandException returns early, so listeners are notified only when handling
            // completes.
            return createErrorResponse(e.getMessage());
        }
        // Let interested parties know that the task callback has been invoked.
        DefaultMediator.getInstance().sendAsync(new TaskCompleteEvent(this, token, message));
        return createSuccessResponse();
    }
    
    /**
     * Returns the first task instance that has not ended and belongs to this token, or null when
     * there is no task management instance, no instances, or no match.
     */
    private TaskInstance getTaskInstance(Token token) {
        TaskMgmtInstance tmi = token.getProcessInstance().getTaskMgmtInstance();
        if (tmi != null) {
            Collection<TaskInstance> instances = tmi.getTaskInstances();
            if (instances != null) {
                for (TaskInstance ti : instances) {
                    // Skip any completed task instances
                    if (!(ti.hasEnded()) && token.equals(ti.getToken())) {
                        return ti;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Only writable variable accesses are copied, each looked up in the message by its mapped
     * name.
     */
    private void copyVariables(TaskInstance ti) {
        // Get the accessible variables from the node
        Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
        for (TaskVariable variable : variables) {
            String name = variable.getMappedName();
            LOGGER.debug(ti.getToken()+", variable " + name);
            if (!(variable.isWritable())) {
                continue;
            }
            // Parameters with a null value are skipped so that the default value is used.
            Object value = message.getParameterValue(name);
            LOGGER.debug(ti.getToken()+", value "+value);
            if (value != null) {
                ti.setVariable(name, value);
            }
        }
    }
}
