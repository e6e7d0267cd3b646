/*
 * Contract for mediator recipients: name and priority for ordering, receive for events.
 */
package com.sysavio.workflow.core.event;

public interface IColleague
{
    public String getColleagueName();

    public ColleaguePriority getColleaguePriority();

    public void receive(WorkflowEvent event);
}
