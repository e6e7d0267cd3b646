/*
 * Builds a control WorkflowMessage step by step through chained calls that all act on one held
 * message. createMessage must come first, since every other method works on the message it stores.
 * A command method (create, retry, resume, restart or recover) must come before templateName,
 * priority or subTokens, because those add parameters to the message's current command. build
 * returns the held message itself.
 */
package com.sysavio.workflow.message;

import com.sysavio.workflow.message.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jbpm.graph.exe.Token;

public class WorkflowMessageBuilder
{
    public static final String WORKFLOW_ACTIONS_UID = "010150";
    public static final String CREATE_COMMAND = "create";
    public static final String RETRY_COMMAND = "retry";
    public static final String RESUME_COMMAND = "resume";
    public static final String RESTART_COMMAND = "restart";
    public static final String RECOVER_COMMAND = "recover";
    public static final String SUB_PROCESS_TOKENS = "subProcessTokens";

    /**
     * Holds the five command names in the order retry, resume, restart, recover, create, filled
     * once when the class loads.
     */
    public static List<String> SUPPORT_COMMANDS = new ArrayList<String>();

    static
    {
        SUPPORT_COMMANDS.add(RETRY_COMMAND);
        SUPPORT_COMMANDS.add(RESUME_COMMAND);
        SUPPORT_COMMANDS.add(RESTART_COMMAND);
        SUPPORT_COMMANDS.add(RECOVER_COMMAND);
        SUPPORT_COMMANDS.add(CREATE_COMMAND);
    }

    /**
     * The message under construction; each createMessage call replaces it, and build hands back
     * this same object, so calls made after build still change it.
     */
    WorkflowMessage wfsMessage;

    public WorkflowMessageBuilder createMessage(String uid)
    {
        wfsMessage = WorkflowMessageFactory.createControlMessage(uid);
        return this;
    }

    public WorkflowMessageBuilder createMessage()
    {
        wfsMessage = WorkflowMessageFactory.createControlMessage(WORKFLOW_ACTIONS_UID);
        return this;
    }

    public WorkflowMessageBuilder createCommand()
    {
        return addCommand(CREATE_COMMAND);
    }

    public WorkflowMessageBuilder retryCommand()
    {
        return addCommand(RETRY_COMMAND);
    }

    public WorkflowMessageBuilder resumeCommand()
    {
        return addCommand(RESUME_COMMAND);
    }

    public WorkflowMessageBuilder restartCommand()
    {
        return addCommand(RESTART_COMMAND);
    }

    public WorkflowMessageBuilder recoverCommand()
    {
        return addCommand(RECOVER_COMMAND);
    }

    /**
     * Each command method wraps only the command name in a new WPCLCommand and sets it on the
     * message; parameters are added later through getCommand.
     */
    private WorkflowMessageBuilder addCommand(String cmdName)
    {
        WPCLCommand command = new WPCLCommand(cmdName);
        wfsMessage.setCommand(command);
        return this;
    }

    public WorkflowMessageBuilder token(Token token)
    {
        // Both token overloads key the message by token id, so token(t) and token(t.getId()) give
        // the same key.
        wfsMessage.setKey(new MessageKeyImpl(token.getId()));
        return this;
    }

    public WorkflowMessageBuilder token(long tokenId)
    {
        wfsMessage.setKey(new MessageKeyImpl(tokenId));
        return this;
    }

    public WorkflowMessageBuilder templateName(String name)
    {
        wfsMessage.getCommand().addParameter("_template", name);
        return this;
    }

    public WorkflowMessageBuilder priority(String priority)
    {
        wfsMessage.getCommand().addParameter("priority", priority);
        return this;
    }

    public WorkflowMessageBuilder variables(Map<String, Object> variables)
    {
        // Each map value is stored as its toString text and a null value as null, so {count=5,
        // note=null} puts "5" and null into the payload.
        WorkflowPayload payload = wfsMessage.getPayload();
        for (String name : variables.keySet())
        {
            String value = null;
            if (null != variables.get(name))
                value = variables.get(name).toString();
            payload.putValue(name, value);
        }
        return this;
    }

    public WorkflowMessage build()
    {
        return wfsMessage;
    }

    /**
     * Sets the create id on the message if it is not null/empty; otherwise the message is left unchanged.
     *
     * @param createId
     *        the createId
     */
    public WorkflowMessageBuilder createId(String createId)
    {
        if (StringUtils.isNotBlank(createId))
        {
            wfsMessage.setCreateId(createId);
        }
        return this;
    }

    /**
     * <p>
     * Set sub process tokens
     * </p>
     * <p>
     * The sub process token will be added in command parameter with name 'subProcessTokens'.
     * </p>
     * <p>
     * Example: <br>
     * subProcessTokens=12526,1300256
     * </p>
     *
     * @param tokens
     *        the sub process tokens
     */
    public WorkflowMessageBuilder subTokens(String tokens)
    {
        if (StringUtils.isNotBlank(tokens))
        {
            wfsMessage.getCommand().addParameter(SUB_PROCESS_TOKENS, tokens);
        }
        return this;
    }
}
