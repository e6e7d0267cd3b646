package com.sysavio.workflow.core.graph;

import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;

public class ExtendedDecision extends Decision
{
    private static final long serialVersionUID = 1703129440822289397L;

    public ExtendedDecision()
    {
        super();
    }

    public ExtendedDecision(String name)
    {
        super(name);
    }

    /**
     * Returns the first leaving transition whose name equals transitionName, or null if none does.
     * A leaving transition without a name never matches.
     */
    public Transition getLeavingTransition(final String transitionName)
    {
        for (final Transition transition : getLeavingTransitions())
        {
            if (transitionName != null && transitionName.equals(transition.getName()))
            {
                return transition;
            }
        }
        return null;
    }
}
