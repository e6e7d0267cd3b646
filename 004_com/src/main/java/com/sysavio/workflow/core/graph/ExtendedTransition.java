package com.sysavio.workflow.core.graph;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.InvalidProcessStateException;
import com.sysavio.workflow.core.ProcessStatus;

import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;

public class ExtendedTransition extends Transition
{
    private static final long serialVersionUID = 1256972723858185546L;

    public ExtendedTransition()
    {
        super();
    }

    public ExtendedTransition(String name)
    {
        super(name);
    }

    @Override
    public void take(final ExecutionContext context)
    {
        // Assumes every token is a CustomToken; any other Token type fails here with
        // ClassCastException.
        final CustomToken token = (CustomToken) context.getToken();
        
        // No further transitions are made on 'error'.
        if (token.getStatus() == ProcessStatus.ERROR)
        {
            // Thrown before the node changes, so an ERROR token stays on the node where it failed.
            throw new InvalidProcessStateException(token.toString());
        }

        // The token moves to the destination before the super-state is left and the event fires,
        // even when entry is deferred.
        token.setNode(to);

        final SuperState parent = context.getTransitionSource().getSuperState();
        // The enclosing super-state is left only when the destination lies outside it.
        if (parent != null && !parent.containsNode(to))
        {
            parent.leave(context);
        }

        // Fires for queued tokens as well; only entering the node is deferred.
        fireEvent("transition", context);

        // If we are not currently 'queued' then continue as normal by
        // entering the destination node. If we are 'queued', we will defer
        // entering it.
        if (token.getStatus() != ProcessStatus.QUEUED)
        {
            to.enter(context);
        }
    }

}
