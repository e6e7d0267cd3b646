/*
 * Reinitialises a retry loop: the count starts again at 1, automatic retry is switched off, and
 * the limit is reloaded from the "movie.maxRetry" setting.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.DirecTVConstants;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class ResetLoopVariableAction implements ActionHandler
{
    private static final long serialVersionUID = 1L;

    private static String RETRY_COUNT = "retryCount";
    private static String MAX_RETRY = "maxRetry";
    private static String AUTO_RETRY_FLAG = "autoRetryFlag";

    /* (non-Javadoc)
     * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.ExecutionContext)
     */
    @Override
    public void execute(ExecutionContext context) throws Exception
    {
        // Count and flag are stored as an Integer and a Boolean, while maxRetry is stored as the
        // configured String, not as a number.
        context.setVariable(RETRY_COUNT, 1);
        context.setVariable(AUTO_RETRY_FLAG, false);

        String maxRetry = DirecTVConstants.getString("movie.maxRetry");
        context.setVariable(MAX_RETRY, maxRetry);
    }
}
