package com.sysavio.workflow.exe.timer;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.NodeTimeoutEvent;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This handler notifies the calling token when the delay has been elapsed.
 */
public class FireTimer implements ActionHandler {
    private static final long serialVersionUID = -1608207967715463354L;
    private static final Logger LOGGER = Logger.getLogger(FireTimer.class);
    /**
     * Logs the timeout and asynchronously sends a timeout event for the token's node.
     */
    @Override
    public void execute(ExecutionContext context) throws Exception {
        // The cast assumes the engine runs CustomToken instances. Any other token type throws
        // ClassCastException.
        CustomToken token = (CustomToken)context.getToken();
        LOGGER.warn(token + " timed out at " + token.getCurrentNode().getName());
        // The event carries the token and the node it was waiting at. It is passed to sendAsync
        // rather than handled on this thread.
        DefaultMediator.getInstance().sendAsync(new NodeTimeoutEvent(this,context.getToken(),context.getNode()));
    }
}
