package com.sysavio.workflow.core;

/**
 * This interface get refresh the workorder when there is new workorder immported
 * or existing workorder status updated
 * 
 *
 */
public interface IWorkOrderUpdateListener {
    /**
     * Receive workorder imported
     * 
     * @param workorder
     * @param serverName 
     */
    void receiveWorkorder(WorkOrder workorder, String serverName);
    
    /**
     * Signal for workordrs have been all imported
     */
    void searchDone();
}
