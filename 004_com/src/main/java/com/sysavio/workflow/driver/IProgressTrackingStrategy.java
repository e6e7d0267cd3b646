/*
 * Declares progress estimates for a whole workflow process or a single jBPM token: expected,
 * minimum, maximum and remaining times as Dates, and percent complete as a String. EngineDriver
 * sets the percentage from task updates and marks tokens complete when they are queued.
 */
package com.sysavio.workflow.driver;

import com.sysavio.workflow.core.WorkflowProcess;

import java.util.Date;

import org.jbpm.graph.exe.Token;

public interface IProgressTrackingStrategy {
    
    Date calculateTime(WorkflowProcess process);
    Date calculateTime(Token token);

    Date calculateMinimumTime(WorkflowProcess process);
    Date calculateMinimumTime(Token token);

    Date calculateMaximumTime(WorkflowProcess process);
    Date calculateMaximumTime(Token token);

    Date calculateRemainingTime(WorkflowProcess process);
    Date calculateRemainingTime(Token token);

    String calculatePercentComplete(Token token);
    void setPercentComplete(Token token, String percent);
    
    void setComplete(Token token);

}
