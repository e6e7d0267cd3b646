/*
 * Handles a message reporting that an asynchronous step has finished for a located token. On a
 * ManualTaskNode it finds the token's open task instance and copies writable variables from the
 * message parameters into it. It then either fails the token on a nack or ends the task. On any
 * other node it hands the message to the incoming message service, and on a pause async node it
 * also requests resources. Both successful paths publish a TaskCompleteEvent asynchronously and
 * return a success response.
 */
package com.sysavio.workflow.driver.command;

import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.exe.ExecutionContext;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.command.locate.TokenLocatorException;
import com.sysavio.workflow.driver.event.message.TaskCompleteEvent;
import com.sysavio.workflow.driver.internal.IncomingMessageService;
import com.sysavio.workflow.driver.service.IIncomingMessageService;
import com.sysavio.workflow.exe.resource.RequestResource;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.CommandException;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

public class TaskCompleteCommand extends BaseTokenCommand {
 
    private static final long serialVersionUID = 4386596988441541175L;

    /**
     * Statuses that pass checkStatus directly; a token in any other status passes only if it sits
     * on a pause async node.
     */
    private List<ProcessStatus> processStatus = Lists.newArrayList(ProcessStatus.BUSY,
            ProcessStatus.RUNNING, ProcessStatus.QUEUED, ProcessStatus.PAUSED);
    
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(TaskCompleteCommand.class));
    

    public TaskCompleteCommand(WorkflowMessage message) {
        super(message);
    }
    
    @Override
    protected WorkflowMessage executeImpl(Token token) {
        try {
               
            if (token.getNode() instanceof ManualTaskNode) {
                
                // manual async tasks
                TaskInstance ti = getTaskInstance(token);
                if (ti == null) {
                    // The error response returns before any variables are copied, so no
                    // TaskCompleteEvent is sent for this message.
                    return createErrorResponse("No suitable manual task found");
                }
                // Variables are copied before the nack or end decision, so they are written on
                // both the failure and completion paths.
                copyVariables(ti);
                // A nack fails the token with the NACK category and the message's error-message
                // parameter. Every other message type ends the task instance.
                if (message.getType() == WorkflowMessage.MessageType.nack) {
                    ((CustomToken)token).fail(ErrorCategory.NACK, 
                            (String) message.getParameterValue("error-message"));
                } else {
                    ti.end();
                }
            } else {
                
                // async messages 
                IIncomingMessageService service = 
                        ServiceRegistry.getDefault().lookup(IIncomingMessageService.class);
                service.offerMessage(token, message);
                
                // Only pause async nodes need a resource request after the message is offered;
                // other nodes just receive the message.
                if (IncomingMessageService.isPasueAsyncMessageNode((CustomToken) token)) {
                    sendAcquireResourceEvent((CustomToken) token);
                }
            }
        } catch (CommandException e) {
            // A CommandException from either branch becomes an error response and skips the
            // TaskCompleteEvent.
            return createErrorResponse(e.getMessage());
        }
        
        // fire task complete event
        DefaultMediator.getInstance().sendAsync(new TaskCompleteEvent(this, token, message));
        
        return createSuccessResponse();
    }
    
    private void sendAcquireResourceEvent(CustomToken token) {
        try {
            // A failure to cache the process is only logged, and the resource acquisition event is
            // sent anyway.
            cacheProcess(token);
        } catch (TokenLocatorException e) {
            LOGGER.error(e);
        }
        RequestResource requestResource = new RequestResource();
        requestResource.sendAcquireResourceEvent(token, new ExecutionContext(token));
    }
    
    /**
     * Obtain the task instance of the incoming message if it exists
     */
    private TaskInstance getTaskInstance(Token token) {

        // Returns the first task instance that has not ended and whose token equals the given
        // token. It returns null when there is no task management instance, no instance
        // collection, or no match.
        TaskMgmtInstance tmi = token.getProcessInstance().getTaskMgmtInstance();
        if (tmi != null) {
            @SuppressWarnings("unchecked")
            final Collection<TaskInstance> instances = tmi.getTaskInstances();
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

    @SuppressWarnings("unchecked")
    private void copyVariables(TaskInstance ti) {
        
        Collection<TaskVariable> variables = 
                (Collection<TaskVariable>) ti.getTask().getTaskController().getVariableAccesses();
        
        for (TaskVariable variable : variables) {
            String name = variable.getMappedName();
            LOGGER.debug(ti.getToken() + ", variable " + name);
            // Non-writable variables are skipped. For example, writable "x" with message parameter
            // x=5 gives setVariable("x", 5), while a missing parameter leaves the current value
            // untouched.
            if (!variable.isWritable()) { // filter variables
                continue;
            }
            Object value = message.getParameterValue(name);
            LOGGER.debug(ti.getToken() + ", value " + value);
            if (value != null) {
                ti.setVariable(name, value);
            }
        }
    }
    
    @Override
    protected void checkStatus(CustomToken token) throws TokenLocatorException {
        
        final ProcessStatus status = token.getStatus();
        
        if (processStatus.contains(status)) {
            return;
        }
        
        // additional check for pause async node
        if (IncomingMessageService.isPasueAsyncMessageNode(token)) { // last chance!
            return;
        }

        // The exception carries the message UID so the rejected message can be traced in logs.
        throw new TokenLocatorException("Message [" + message.getMessageUID() + "]: found process " + token 
                + ", status is unexpected");     
    }
}
