/*
 * A workflow event that carries one process, set once at construction and only read afterwards
 * through its getter. The constructor accepts null without any check.
 */
package com.sysavio.workflow.driver.search.event;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;

public class ProcessGUIPartialUpdateEvent extends WorkflowEvent
{
    private static final long serialVersionUID = 1L;

    private WorkflowProcess process;

    /**
     * @param process
     */
    public ProcessGUIPartialUpdateEvent(WorkflowProcess process)
    {
        super();
        this.process = process;
    }

    /**
     * @return the process
     */
    public WorkflowProcess getProcess()
    {
        return process;
    }

}
