/*
 * A workflow event that carries one process and a flag telling whether the process was deleted.
 * Both values are fixed at construction. The two constructors differ only in whether a source
 * object is passed on to the base event.
 */
package com.sysavio.workflow.driver.search.event;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

public class ProcessPersistEvent extends WorkflowEvent
{

    private static final long serialVersionUID = -3941509614561692327L;
    
    private WorkflowProcess process;
    /**
     * True when the event reports a removal rather than a save of the process.
     */
    private boolean deleted;

    /**
     * @param process
     */
    public ProcessPersistEvent(WorkflowProcess process, boolean deleted) 
    {
        super();
        this.process = process;
        this.deleted = deleted;
    }

    /**
     * @param source
     * @param process
     */
    public ProcessPersistEvent(Object source, WorkflowProcess process, boolean deleted) 
    {
        // Passes an empty string as the base event's second argument, next to the caller's source.
        super(source, "");
        this.process = process;
        this.deleted = deleted;
    }

    /**
     * @return the process
     */
    public WorkflowProcess getProcess()
    {
        return process;
    }

    public boolean isDeleted() {
		return deleted;
	}

}
