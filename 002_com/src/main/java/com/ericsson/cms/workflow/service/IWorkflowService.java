package com.ericsson.cms.workflow.service;

public interface IWorkflowService {
    

    /**
     * Get all workorders base on titleid
     * 
     * @param titleId
     */
    void searchWorkordersForTitle(Long titleId);
    
    /**
     * 
     * @param workorderIds Ids are separated by ','
     */
    void searchWorkorders(String workorderIds);
    
    /**
     * Runs the single-workorder search for a numeric id.
     */
    void searchWorkorder(Long workorderId);
    
    /**
     * 
     * @param workorderIds Ids are separated by ','
     * @param savePath 
     */
    void exportWorkordersByIds(String workorderIds, String savePath);
    
    /**
     * Exports the workorders of one title, with their definitions and logs, into a zip at
     * savePath.
     */
    void exportWorkordersByTitle(String titleId, String savePath);

    void exportWorkordersByServer(String savePath);
    
}
