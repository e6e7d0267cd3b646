/*
 * Gathers the start-task variables marked for UI display, with their current process values as
 * strings, into a TreeMap keyed by variable name under CaseInsensitiveComparator.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.util.CaseInsensitiveComparator;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ProcessInfo {
    
    private static final Logger logger = Logger.getLogger(ProcessInfo.class);
    
    public static Map getVariablesToShowInUI(WorkflowProcess wf){

        SortedMap<String,Object> sortedMap = new TreeMap(new CaseInsensitiveComparator());        
        //Get all task variables
        Collection<TaskVariable> taskVar = wf.getProcessDefinition().getStartTaskVariables();
        
        for(TaskVariable var : taskVar){
        
            if(var.isShowInUI()){
                
                String variableName = var.getVariableName();
                String variableValue =null;
                // A variable with no value leaves variableValue null, so the check below drops it.
                if((wf.getContextInstance().getVariable(variableName))!=null){
                    // Values go in as toString() text, so an Integer 5 is stored as "5".
                    variableValue = (wf.getContextInstance().getVariable(variableName)).toString();
                }              
                // Used for the Process Parameters section.
                logger.debug("Variable found to show in UI - Tasks Parameters section: " + variableName + " | " + variableValue);
                // Blank or whitespace-only values are skipped, so the map holds only variables
                // with visible text.
                if(variableValue != null && !variableValue.trim().equals("")){                    
                    sortedMap.put(variableName, variableValue);
                }
            }
        }        
       return sortedMap;
    }
}
