/*
 * Declares the abstract source of the four log DAOs, so callers can obtain each DAO without
 * depending on a particular persistence implementation.
 */
package com.sysavio.workflow.log;

public abstract class AbstractDAOFactory {

    public abstract IWorkflowNodeLogDAO getWorkflowNodeLogDAO(); 
    public abstract IWorkflowMessageLogDAO getWorkflowMessageLogDAO();  
    public abstract IProcessQueuedPerResourceLogDAO getProcessQueuedPerResourceLogDAO();
    public abstract IProcessStatusPerResourceLogDAO getProcessStatusPerResourceLogDAO();
}
