package com.sysavio.workflow.core.event;

/**
 * Base class for delivering messages around the workflow engine in a
 * decoupled way.
 * 
 */
public abstract class WorkflowEvent
{
    /**
     * Null when the no-argument constructor is used; there is no setter, so it is fixed at
     * construction.
     */
    private Object source;

    protected WorkflowEvent()
    {
    }

    protected WorkflowEvent(final Object source)
    {
        this.source = source;
    }

    public Object getSource()
    {
        return source;
    }
    
}
