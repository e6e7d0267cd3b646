/*
 * Declares an event listener that has a name and a priority and receives workflow events.
 */
package com.sysavio.workflow.core.event;

import java.util.EventListener;

public interface IColleague extends EventListener {
    
    String getColleagueName();
    
    ColleaguePriority getColleaguePriority();
    
    void receive(WorkflowEvent event);

}
