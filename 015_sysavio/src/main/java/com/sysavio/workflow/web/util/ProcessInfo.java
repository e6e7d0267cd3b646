/*
 * Collects the start-task variables that a workflow process marks for UI display, reads their
 * current values from the process context as strings, and returns them in a map sorted by variable
 * name through CaseInsensitiveComparator. Variables that are unset, or whose value is blank after
 * trimming, are left out.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.util.CaseInsensitiveComparator;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ProcessInfo {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ProcessInfo.class));
    public static Map getVariablesToShowInUI(WorkflowProcess process){
        // TreeMap orders keys with the given comparator, and a later name that the comparator
        // treats as equal replaces the earlier value under the first key.
        SortedMap<String,Object> sortedMap = new TreeMap<String,Object>(new CaseInsensitiveComparator());
        String variableName,variableValue;
        Collection<TaskVariable> variables = process.getProcessDefinition().getStartTaskVariables();
        
        for(TaskVariable taskVar : variables){
            if(taskVar.isShowInUI()){
                variableName = taskVar.getVariableName();
                variableValue = null;
                // The value stays null when the context has no such variable. Any other object is
                // turned into text with toString.
                if(process.getContextInstance().getVariable(variableName) != null)
                	variableValue = process.getContextInstance().getVariable(variableName).toString();
                logger.debug("Variable found to show in UI - "
                        + "Tasks Parameters section: "
                        + variableName + " | " + variableValue);
                // Whitespace-only values are dropped as well, so "  " adds no entry.
                if (variableValue != null
                        && !variableValue.trim().equals("")) {
                    sortedMap.put(variableName, variableValue);
                }
            }
        }
        return sortedMap;
    }
}
