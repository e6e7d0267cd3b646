package com.ericsson.cms.workflow.service;

import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.tools.XMLObject;
import com.sysavio.workflow.tools.XmlObjectHelper;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Implement search, backup and load function of workorder on local machine
 * 
 */
public class WorkflowPersistService {
    
    private static final Logger logger = Logger.getLogger(WorkflowPersistService.class);
    
    /**
     * Saves the workorder to workorders.xml under dir, then its definition to definitions.xml.
     * Each entry is located by an XPath on its id. A failed save, like any other exception, is
     * printed and rethrown as a RuntimeException, so callers learn of the failure.
     */
    public static void serializeWorkOrder(WorkOrder workorder, String dir) {
        try{
            //save workoder
            String savedFilePath = dir + File.separator + WorkorderQueryHelper.WORKORDERS;
            String workorderQuery = WorkorderQueryHelper.getXpathByWorkorderId(String.valueOf(workorder.getProcessInstanceId()));
            if(XmlObjectHelper.saveObject(savedFilePath, new XMLObject(
                       workorderQuery, WorkorderQueryHelper.getXpathForWorkorders(), workorder))) {
                logger.debug("Saved workorder " + workorder.getProcessInstanceId() + " to " + savedFilePath);
            } else {
                throw new IllegalStateException("Failed to save workorder " + workorder.getProcessInstanceId() + " to " + savedFilePath);
            }           
           
            //save definition
            String defSavedFilePath = dir + File.separator + WorkorderQueryHelper.DEFINITIONS;
            String definitionQuery = WorkorderQueryHelper.getXpathByDefinitionId(
                    String.valueOf(workorder.getDefinitionId()));
            if(XmlObjectHelper.saveObject(defSavedFilePath, new XMLObject(
                    definitionQuery, WorkorderQueryHelper.getXpathForWfDefinitions(), workorder.getDefinition()))) {
            	logger.debug("Saved definition " + workorder.getDefinition().getDefinitionName_() + " to " + defSavedFilePath);
            } else {
                throw new IllegalStateException("Failed to save definition " + workorder.getDefinition().getDefinitionName_() + " to " + defSavedFilePath);
            }         
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    } 
    
    /**
     * True when workorders.xml under rootDir holds a workorder whose id attribute equals
     * workorderId. The id is quoted by WorkorderQueryHelper, so ids holding quotes still form a
     * valid query.
     */
    public static boolean isWorkorderExists(String rootDir, String workorderId) {
        String workordersXML = rootDir + File.separator + WorkorderQueryHelper.WORKORDERS;
        String query = WorkorderQueryHelper.getXpathByWorkorderId(workorderId);
        return XmlObjectHelper.isObjectExists(workordersXML, query);
    }
    
}
