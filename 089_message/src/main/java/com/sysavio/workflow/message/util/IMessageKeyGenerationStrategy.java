package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.IMessageKey;

import org.jbpm.graph.exe.Token;

/**
 * Builds the keys of the messages sent for a token, so that their responses
 * can be matched back to it.
 */
public interface IMessageKeyGenerationStrategy {

    /**
     * Returns the key of a message sent for the token.
     */
    IMessageKey generate(Token token);

    /**
     * Returns the key of the work order the token belongs to.
     */
    IMessageKey generateOrigin(Token token);
}
