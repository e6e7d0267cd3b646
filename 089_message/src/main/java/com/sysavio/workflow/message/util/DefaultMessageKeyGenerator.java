package com.sysavio.workflow.message.util;

import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.MessageKeyImpl;

import org.jbpm.graph.exe.Token;

/**
 * Uses the token id as the message key, and the id of the root token of the
 * token's process as the origin.
 */
public class DefaultMessageKeyGenerator implements IMessageKeyGenerationStrategy {

    /**
     * A null token gives a key that matches no message.
     */
    @Override
    public IMessageKey generate(Token token) {
        return new MessageKeyImpl(token == null ? null : Long.toString(token.getId()));
    }

    @Override
    public IMessageKey generateOrigin(Token token) {
        if (token == null || token.getProcessInstance() == null) {
            return generate(token);
        }
        return generate(token.getProcessInstance().getRootToken());
    }
}
