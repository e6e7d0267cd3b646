package com.sysavio.workflow.messageprocessor.locate;

import com.sysavio.workflow.message.WorkflowMessage;

import org.jbpm.graph.exe.Token;

/**
 * Interface to be used by the objects that locate the token. 
 * <p>
 * This object can be thought of as a strategy object which searches for the token
 * based on the contents of the message.
 *
 */
public interface ITokenLocatorStrategy {
    
    /**
     * Tries to find that token to which the message belongs to.
     * <p>
     * An example of this would be to extract some field from the message
     * and then searching for process instance that has this field somewhere
     * in its variable set.
     * 
     * @param message message used to find the token
     * @return token or null if token cannot be found
     * @throws TokenLocatorException if an error occurred.
     */
    public Token locate(WorkflowMessage message) throws TokenLocatorException;

}
