/*
 * Handles a jBPM action by casting the token to CustomToken, logging a warning, recording a
 * NodeLog for its current node, then calling undo on the parent token if one exists, else on the
 * token itself.
 */
package com.sysavio.workflow.core.graph.exe;

import com.sysavio.workflow.core.CustomToken;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;

public class UndoHandler implements ActionHandler {

    private static final Logger LOGGER = Logger.getLogger(UndoHandler.class);

    private static final long serialVersionUID = 1782143349818432319L;

    @Override
    public void execute(final ExecutionContext context) {
        final CustomToken token = (CustomToken) context.getToken();
        final Node node = token.getNode();
        LOGGER.warn(token + ", starting to undo");
        // The entry spans from the token's node-enter time to the moment the undo starts.
        token.addLog(new NodeLog(node, token.getNodeEnter(), new Date()));
        if (token.hasParent()) {
            token.getParent().undo();
        }
        else {
            token.undo();
        }
    }

}
