/*
 * Action that logs the current token together with the execution context's exception at error
 * level, then calls fail on the token.
 */
package com.sysavio.workflow.core.graph.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.exe.AbstractAction;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Completely fails the Token i.e. when an Error state must break
 */
public class FailToken extends AbstractAction
{
    private static final Logger logger = Logger.getLogger(FailToken.class);

    private static final long serialVersionUID = 8777197915272920526L;

    @Override
    protected void start(ExecutionContext context)
    {
        // The token must be a CustomToken; any other Token type makes this cast throw.
        final CustomToken token = (CustomToken) context.getToken();
        logger.error(token + ", execution has failed",
                context.getException());

        token.fail();
    }
}
