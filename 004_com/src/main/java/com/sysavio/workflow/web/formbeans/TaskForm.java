/*
 * Carries a task's name, description and parameter list for the task form. Posted values map only
 * onto writable parameters: setParamValue and getApplyToAll both count positions among writable
 * parameters alone. getParamValue, by contrast, returns one entry for every parameter.
 * setTaskFormParameters must run before the value methods, which dereference the list.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.List;

import org.apache.log4j.Logger;

public class TaskForm extends BaseForm {

	private static final long serialVersionUID = 3452841412330639214L;
	private static final Logger logger = Logger.getLogger(TaskForm.class);
	private List<TaskFormParameter> taskFormParameters = null;
	
	private String name;
	private String description;
	private String[] task;
	private boolean multipleSelected = false;
	private String[] applyToAll;
	
	/**
	 * Clears everything except task, so the task ids survive a reset.
	 */
	public void reset() {
		this.name = null;
		this.description = null;
		this.multipleSelected = false;
		this.taskFormParameters = null;
		this.applyToAll = null;
	}
	
	public void setApplyToAll(String[] applyToAll) {
		this.applyToAll = applyToAll;
	}
	public String[] getApplyToAll() {
		return applyToAll;
	}
	/**
	 * The index counts writable parameters only: with A writable, B read-only and C writable,
	 * label C reads applyToAll[1]. Returns null when no writable parameter has the label.
	 */
	public String getApplyToAll(String paramLabel) {
		int applyToAllIndex = 0;
		for (TaskFormParameter tfp : this.taskFormParameters) {
			if (tfp.isWritable()) {
				if (tfp.getLabel().equals(paramLabel)) {
					return applyToAll[applyToAllIndex];
				}
				applyToAllIndex++;
			}
		}
		return null;
	}
	
	public List<TaskFormParameter> getTaskFormParameters() {
		return taskFormParameters;
	}

	public void setTaskFormParameters(
			List<TaskFormParameter> taskFormParameters) {
		this.taskFormParameters = taskFormParameters;
		
		// Ensure that 'null' values are not displayed in the UI!
		
		for (TaskFormParameter formParam : this.taskFormParameters) {
			// Only BOOLEAN parameters are touched, and any value other than "", "true" or "false"
			// (for example "yes") is blanked, not just null.
			if (formParam.getType().equals("BOOLEAN")) {
				if (formParam.getParamValue() == null || 
						(
								!formParam.getParamValue().equals("") && 
								!formParam.getParamValue().equals("true") && 
								!formParam.getParamValue().equals("false") 
						)) {
					formParam.setParamValue("");
				}
			}
		}
		
		
	}

	/**
	 * values must hold one entry per writable parameter, in list order. Fewer entries throw
	 * ArrayIndexOutOfBoundsException, a null entry throws NullPointerException at trim, and extra
	 * entries are ignored.
	 */
	public void setParamValue(String[] values) {
		logger.debug("# of task form params: " + taskFormParameters.size() + ", # of values " + values.length);
		int j=0;
		for (int i = 0; i < taskFormParameters.size(); i++) {
			if (taskFormParameters.get(i).isWritable()) {				
				taskFormParameters.get(i).setParamValue(values[j].trim());
				j++;
			}
		}
		
		
	}

	/**
	 * The length equals all parameters, read-only ones included, so its indexes do not line up
	 * with the ones setParamValue expects.
	 */
	public String[] getParamValue() {
		String[] result = new String[taskFormParameters.size()];
		for (int i = 0; i < taskFormParameters.size(); i++) {
			result[i] = taskFormParameters.get(i).getParamValue()==null ? null : taskFormParameters.get(i).getParamValue().toString();
		}
		
		return result;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getTask() {
		return task;
	}

	public void setTask(String[] task) {
		this.task = task;
	}

	public boolean getMultipleSelected() {
		return multipleSelected;
	}

	public void setMultipleSelected(boolean multipleSelected) {
		this.multipleSelected = multipleSelected;
	}
}
