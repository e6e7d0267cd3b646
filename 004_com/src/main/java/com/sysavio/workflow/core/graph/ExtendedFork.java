package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.Fork;

public class ExtendedFork extends Fork
{
    private static final long serialVersionUID = 2146745869571244953L;

    private static final Logger logger =
            Logger.getLogger(ExtendedFork.class);

    public static final String TOKEN_NAME_SEPARATOR = "|";

    public ExtendedFork()
    {
        super();
    }

    public ExtendedFork(String name)
    {
        super(name);
    }

    @Override
    public void execute(final ExecutionContext context)
    {
        // Assumes every token is a CustomToken; any other Token type fails here with
        // ClassCastException.
        final CustomToken token = (CustomToken) context.getToken();
        logger.info(token + " (" + name + ")");

        final Collection<CustomToken> childTokens = new ArrayList<CustomToken>();

        for (String transitionName : getLeavingTransitionsMap().keySet())
        {
            logger.debug(token + " creating token for transition " + transitionName);

            // Create new Tokens for each leaving transition, naming them after it.
            // Need to add timestamp to transition name, as your workflow could
            // contain multiple concurrent forks leaving by the same transition names.
            String name = transitionName + TOKEN_NAME_SEPARATOR + System.currentTimeMillis();
            // Child names look like "approve|<millis>". Children made in one call may share the
            // millisecond, so their transition names keep them apart.
            childTokens.add(new CustomToken(token, name));
        }

        // All children are created first, then the parent is forked and logged, and only then are
        // children started.
        token.fork();
        token.addLog(new NodeLog(this, token.getNodeEnter(), new Date()));

        // Having created our child tokens, now we can start them.
        for (final CustomToken childToken : childTokens)
        {
            childToken.start();
        }
    }

    @Override
    public Transition addLeavingTransition(final Transition leavingTransition)
    {
        // Names become child token names, so a null name is rejected when the transition is added,
        // not later at execution.
        if (leavingTransition.getName() == null)
        {
            throw new RuntimeException("Fork (" + name + ") must have named transitions");
        }

        return super.addLeavingTransition(leavingTransition);
    }

}
