/*
 * Completes a manual task from a workflow message. If the token sits at a ManualTaskNode, the code
 * finds that token's open task instance and copies the message's writable variables onto it. It
 * then either fails the token, for a nack, or ends the task. At any other node, the message goes
 * to the message queue service instead. A CommandException on either path becomes an error
 * response. Otherwise a TaskCompleteEvent is published asynchronously and success is returned.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.CommandException;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * <code>TaskCompleteCommand</code> completes (or fails) the pending manual task of a token, or otherwise adds
 * task complete messages to the message queue.
 * 
 */
public class TaskCompleteCommand extends BaseTokenCommand {

    private static final long serialVersionUID = 4386596988441541175L;

    private static final Logger LOGGER = Logger.getLogger(TaskCompleteCommand.class);

    /**
     * Creates the command for the given message
     * 
     * @param message
     */
    public TaskCompleteCommand(WorkflowMessage message) {
        super(message);
    }

    @Override
    protected WorkflowMessage executeImpl(Token token) {
        // CommandException thrown while copying, failing, ending or queueing is turned into an
        // error response, and then no TaskCompleteEvent is sent.
        try {
            if (token.getNode() instanceof ManualTaskNode) {

                TaskInstance ti = getTaskInstance(token);
                // Without an open task bound to this token, nothing is copied or ended.
                if (ti == null) {
                    return createErrorResponse("No suitable manual task found");
                }
                // copy variables
                copyVariables(ti);

                // Variables are copied before this branch, so they land on the task instance
                // whether it is failed or ended. The nack branch casts the token to CustomToken,
                // so the token must be of that type.
                if (message.getType() == WorkflowMessage.MessageType.nack) {
                    ((CustomToken)token).fail(ErrorCategory.NACK, (String)message.getParameterValue("error-message"));
                } else {
                    ti.end();
                }

            } else {

                // For nodes that are not manual tasks, the message is handed to the queue service
                // rather than completing anything here.
                IMessageQueueService service = (IMessageQueueService)ServiceRegistry.getDefault().lookup(
                        IMessageQueueService.class);
                service.addMessage(token, message);

            }
        } catch (CommandException e) {
            return createErrorResponse(e.getMessage());
        }

        // Reached on both the manual-task and the queue path, only when no CommandException
        // occurred.
        DefaultMediator.getInstance().sendAsync(new TaskCompleteEvent(this, token, message));

        return createSuccessResponse();
    }

    /**
     * Returns the first not-yet-ended task instance whose token equals the given one, in the
     * collection's iteration order, or null when there is no task management instance, no
     * collection or no match.
     */
    private TaskInstance getTaskInstance(Token token) {
        TaskMgmtInstance tmi = token.getProcessInstance().getTaskMgmtInstance();
        if (tmi != null) {
            Collection<TaskInstance> instances = tmi.getTaskInstances();
            if (instances != null) {
                for (TaskInstance ti : instances) {

                    if (!ti.hasEnded() && token.equals(ti.getToken())) {
                        return ti;
                    }

                }
            }
        }

        return null;
    }

    /**
     * Only writable variable accesses are applied, keyed by mapped name. A parameter that is
     * absent or null leaves the variable as it was. For example, a writable access mapped to
     * "approved" with message parameter approved=true calls setVariable("approved", true).
     */
    private void copyVariables(TaskInstance ti) {
        Collection<TaskVariable> variables = ti.getTask().getTaskController().getVariableAccesses();
        for (TaskVariable variable : variables) {
            String name = variable.getMappedName();

            // Logged for every access, including read-only ones skipped below.
            LOGGER.debug(ti.getToken() + ", variable " + name);

            if (!variable.isWritable()) {
                continue;
            }

            Object value = message.getParameterValue(name);

            LOGGER.debug(ti.getToken() + ", value " + value);

            if (value != null) {
                ti.setVariable(name, value);
            }

        }
    }
}
