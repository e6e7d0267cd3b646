package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.util.CaseInsensitiveComparator;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jbpm.taskmgmt.def.Task;

/**
 * A class that contains information about a process.
 */
public class ProcessInfo {
	private static final Logger logger = Logger.getLogger(ProcessInfo.class);

	/**
	 * Returns the variables which will be shown in UI section 'Task Parameters'
	 * (i.e. those whose value field indicates that they should be displayed in UI.)
	 * 
	 * @return map of variables
	 */
	public static Map getVariablesToShowInUI (WorkflowProcess process) {
		// Keys are case-insensitive. Names differing only in case share one entry: the later value
		// wins and the first spelling is kept.
		SortedMap<String, Object> sortedMap = new TreeMap<String, Object>(new CaseInsensitiveComparator());
		Task startTask = process.getProcessDefinition().getTaskMgmtDefinition().getStartTask();
		List variables = startTask.getTaskController().getVariableAccesses();
		for (int i = 0; i < variables.size(); i++) {
			// Every variable access of the start task must be a TaskVariable, and its value a
			// String, or the casts throw.
			TaskVariable taskVar = (TaskVariable) variables.get(i);
			if (taskVar.isShowInUI()) {
				String variableName = taskVar.getVariableName();
				String variableValue = (String)process.getContextInstance().getVariable(variableName);
				logger.debug("Variable found to show in UI - Tasks Parameters section: " + variableName + " | " + variableValue);
				// Null or blank values are left out.
				if (variableValue != null && !variableValue.trim().equals(""))
					sortedMap.put(variableName, variableValue);
			}
		}
		return sortedMap;
	}
}
