/*
 * Declares how progress on a workflow process or a single jBPM token is estimated as dates, and
 * how percent complete is read from, stored on or finished for a custom token.
 */
package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;

import java.util.Date;

import org.jbpm.graph.exe.Token;

/**
 * Implementation details concerning the estimation of progress made on a given process
 *
 */
public interface IProgressTrackingStrategy extends Service {
	
	/**
	 * Each date estimate comes in two overloads, one for the whole process and one for a single
	 * token.
	 */
	public abstract Date calculateTime(WorkflowProcess p);
	
	public abstract Date calculateTime(Token t);
	
	public abstract Date calculateMinimumTime(WorkflowProcess p);
	
	public abstract Date calculateMinimumTime(Token t);
	
	public abstract Date calculateMaximumTime(WorkflowProcess p);
	
	public abstract Date calculateMaximumTime(Token t);
	
	public abstract Date calculateRemainingTime(WorkflowProcess p);
	
	public abstract Date calculateRemainingTime(Token t);
	
	/**
	 * Percent complete is read and written as a String rather than a number.
	 */
	public abstract String calculatePercentComplete(CustomToken t);
	
	public abstract void setPercentComplete(final CustomToken t,String percentComplete);
	
	public void setComplete(final CustomToken t);
    

}
