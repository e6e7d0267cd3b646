/*
 * Publishes a TaskUpdateEvent carrying the token, the message and the "percent" parameter, then
 * returns success without touching the token.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.message.TaskUpdateEvent;
import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

/**
 * <code>TaskUpdateCommand</code> signals task update to the listeners
 * 
 */
public class TaskUpdateCommand extends BaseTokenCommand {

    private static final long serialVersionUID = 7454101586673435559L;

    /**
     * Creates the command for the given message
     * 
     * @param message
     */
    public TaskUpdateCommand(WorkflowMessage message) {
        super(message);
    }

    @Override
    protected WorkflowMessage executeImpl(Token token) {
        // Read from the message's command parameters as a raw string, possibly null, and passed on
        // unparsed.
        String percent = message.getCommand().getParameterValue("percent");
        DefaultMediator.getInstance().sendAsync(new TaskUpdateEvent(this, token, message, percent));
        return createSuccessResponse();
    }
}
