package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.Join;

public class ExtendedJoin extends Join
{
    private static final long serialVersionUID = -4826050274365250180L;

    private static final Logger logger =
            Logger.getLogger(ExtendedJoin.class);

    @Override
    public void execute(final ExecutionContext context)
    {
        // Assumes a CustomToken created by a fork. A token with no parent fails below with
        // NullPointerException.
        final CustomToken token = (CustomToken) context.getToken();
        logger.info(token + " (" + name + ")");
        
        // Mark ourselves as ended.
        token.end();

        // This token is ended before the check, because the check examines every child of the
        // parent, this one included.
        final CustomToken parentToken = token.getParent();
        final boolean reactivateParent = mustParentBeReactivated(parentToken,
                parentToken.getChildren().keySet().iterator());

        // If all our siblings have also stopped, we can continue!
        if (reactivateParent)
        {
            // Move our parent onto this join node.
            parentToken.setNode(this);

            // Now notify the parent that it's complete and should carry on.
            parentToken.join();
        }
    }

    /**
     * Same as the inherited leave apart from the log line.
     */
    @Override
    public void leave(final ExecutionContext executionContext)
    {
        final Token token = executionContext.getToken();
        logger.info(token + " (" + name + ")");

        super.leave(executionContext);
    }
}
