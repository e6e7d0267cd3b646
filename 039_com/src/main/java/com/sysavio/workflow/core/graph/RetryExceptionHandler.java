/*
 * Handles a token failure. It deletes the token's per-node resource variable, then compares the
 * token's retry count with the configured limit, and then always fails the token through
 * FailToken. A token already flagged to resume after failure keeps its count. Example: with retry
 * "3", counts 0, 1 and 2 are each incremented and the flag is set. At 3 the handler logs and
 * resets the count to 0.
 */
package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.command.FailToken;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

public class RetryExceptionHandler implements ActionHandler {

    /**
     * Retry limit kept as text and parsed by getCount.
     */
    private String retry;

    private static final Logger LOGGER = Logger.getLogger(RetryExceptionHandler.class);

    private static final long serialVersionUID = 8929837220893895535L;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {

        CustomToken receiveToken = (CustomToken) executionContext.getToken();

        resetVariable(receiveToken);

        if (!receiveToken.isResumeAfterFail()) {
            if (receiveToken.getRetryCount() < getCount()) {
                receiveToken.incrementRetryCount();
                receiveToken.setResumeAfterFail(true);
            } else {
                LOGGER.info(receiveToken + " exceeded " + retry + " retry attempts");
                receiveToken.resetRetryCount();
            }
        }
        
        // Runs in every case, whether or not a retry was granted.
        new FailToken().execute(executionContext);

    }

    // Removes the current resource variable stored for the token's current node.
    private void resetVariable(CustomToken receiveToken) {
        WorkflowProcess processInstance = receiveToken.getProcessInstance();
        ContextInstance contextInstance = processInstance.getContextInstance();

        Node node = receiveToken.getCurrentNode();
        // Example: node "Copy" and token id 12 give the key "_current_resource_Copy12".
        String key = "_current_resource_" + node.getName() + receiveToken.getId();
        contextInstance.deleteVariable(key);
    }

    /**
     * A null or non-numeric retry value yields 0, so a retry is never granted.
     */
    int getCount() {
        int count = 0;
        try {
            count = Integer.parseInt(retry);
        } catch (NumberFormatException e) {
            // catch the exception count will be 0
        }
        return count;
    }
}
