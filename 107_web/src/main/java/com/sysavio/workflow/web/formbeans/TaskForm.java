package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.entities.TaskIdentifier;
import com.sysavio.workflow.web.util.ProcessHelper;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Form bean for one task or several selected tasks. The parameter list, the submitted values and
 * the applyToAll flags are matched by position, so their order matters.
 */
public class TaskForm extends BaseForm {

	private static final long serialVersionUID = 3452841412330639214L;

	private List<TaskFormParameter> taskFormParameters = new ArrayList<TaskFormParameter>();

	private String name;
	private String description;
	private String[] task;
	private boolean multipleSelected = false;

	private String[] applyToAll;

	private boolean override;

	private boolean externallyPerformed;

	private boolean externalPage;

	public boolean getOverride() {
		return this.override;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public boolean getExternallyPerformed() {
		return this.externallyPerformed;
	}

	public void setExternallyPerformed(boolean canOverride) {
		this.externallyPerformed = canOverride;
	}

	public boolean getExternalPage() {
		return externalPage;
	}

	public void setExternalPage(boolean externalPage) {
		this.externalPage = externalPage;
	}

	/**
	 * Clears only the display fields and applyToAll. The task ids, submitted values, override and
	 * external flags keep their old values.
	 */
	@Deprecated
	public void reset() {
		this.name = null;
		this.description = null;
		this.multipleSelected = false;
		this.taskFormParameters = new ArrayList<TaskFormParameter>();
		applyToAll = null;
	}

	/**
	 * Sets the applyToAll
	 * 
	 * @param applyToAll
	 *            the applyToAll to set
	 */
	public void setApplyToAll(String[] applyToAll) {
		this.applyToAll = applyToAll;
	}

	/**
	 * Gets the applyToAll
	 * 
	 * @return the applyToAll
	 */
	public String[] getApplyToAll() {
		return this.applyToAll;
	}

	/**
	 * gets the &quot;apply to all&quot; setting for a labelled writable parameter
	 * 
	 * @param paramLabel
	 *            The label of the parameter
	 * @return the apply to all value for the parameter, null if none matches
	 */
	public String getApplyToAll(String paramLabel) {
		// The index counts only writable parameters, so applyToAll is read as parallel to the
		// writable parameters in list order. Example: [A read-only, B writable, C writable] looks
		// up C at applyToAll[1].
		int applyToAllIndex = 0;
		for (TaskFormParameter tfp : taskFormParameters) {
			if (tfp.isWritable()) {
				if (tfp.getLabel().equals(paramLabel)) {
					return this.applyToAll[applyToAllIndex];
				}
				applyToAllIndex++;
			}
		}
		return null;
	}

	/**
	 * Returns a list of task form parameters
	 * 
	 * @return List of task form parameters
	 * @see com.sysavio.workflow.web.util.TaskFormParameter
	 */
	public List<TaskFormParameter> getTaskFormParameters() {
		return taskFormParameters;
	}

	/**
	 * Sets the taskFormParameters
	 * 
	 * @param taskFormParameters
	 *            the taskFormParameters to set
	 */
	public void setTaskFormParameters(List<TaskFormParameter> taskFormParameters) {
		this.taskFormParameters = taskFormParameters;
	}

	private String[] values;

	public String[] getValues() {
		return this.values;
	}

	public void setParamValue(String[] values) {
		this.values = values;
	}

	/*
	 * Returns the values of the task form parameters as strings, in parameter
	 * order, with null for parameters that have no value
	 */
	public String[] getParamValue() {
		// The result has one slot per parameter, in list order. Non-null values are turned into
		// text with toString().
		String result[] = new String[taskFormParameters.size()];
		for (int i = 0; i < taskFormParameters.size(); i++) {
			result[i] = taskFormParameters.get(i).getParamValue() == null ? null : taskFormParameters.get(i)
			    .getParamValue().toString();
		}
		return result;
	}

	/**
	 * Gets the description
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description
	 * 
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the name
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name
	 * 
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the task
	 * 
	 * @return the task
	 */
	public String[] getTask() {
		return task;
	}

	/**
	 * Sets the task
	 * 
	 * @param task
	 *            the task to set
	 */
	public void setTask(String[] task) {
		this.task = task;
	}

	/**
	 * Gets the multipleSelected
	 * 
	 * @return the multipleSelected
	 */
	public boolean getMultipleSelected() {
		return multipleSelected;
	}

	/**
	 * Sets the multipleSelected
	 * 
	 * @param multipleSelected
	 *            the multipleSelected to set
	 */
	public void setMultipleSelected(boolean multipleSelected) {
		this.multipleSelected = multipleSelected;
	}

	/**
	 * Constructs a list of task identifiers using the String array of taskIds
	 * 
	 * @return List<TaskIdentifier> A list of task identifiers
	 */
	public List<TaskIdentifier> getTaskIdentifiers() {
		List<TaskIdentifier> ids = new ArrayList<TaskIdentifier>();
		// Each submitted task id becomes one TaskIdentifier, in the order submitted.
		for (String id : task) {
			ids.add(new TaskIdentifier(id));
		}
		return ids;
	}

	/**
	 * Places the information from the provided <code>TaskInstance</code> into
	 * the <code>TaskForm</code>
	 * 
	 * @param task
	 *            The <code>TaskInstance</code> to use for setting the
	 *            <code>TaskForm</code>
	 */
	public void setTaskInstance(TaskInstance task) {
		// Overwrites name, description, parameters and both external flags. Task ids, applyToAll
		// and submitted values are left as they were.
		this.setName(task.getName());
		this.setDescription(task.getDescription());
		this.setTaskFormParameters(ProcessHelper.getTaskFormParameters(task));
		this.setExternalPage(ProcessHelper.getIsExternalPage(task));
		this.setExternallyPerformed(ProcessHelper.getIsExternallyPerformed(task));
	}

	/**
	 * Places the information from the provided list of <code>TaskInstance</code>
	 * into the <code>TaskForm</code>. If two non-null values for the same name
	 * have different values, or if one is null and the other is not then the
	 * form value is set to an empty string for writable parameters and to
	 * {@link #MULTIPLE_VALUES} for read-only ones.
	 * 
	 * @param tasks
	 *            The <code>TaskInstance</code> to use for setting the
	 *            <code>TaskForm</code>
	 */
	public static final String MULTIPLE_VALUES = "Multiple Values";
	/**
	 * Merged value shown for a writable parameter whose tasks disagree, so the input starts blank.
	 */
	public static final String EMPTY_STRING = "";

	public void setTaskInstances(List<TaskInstance> tasks) {
		// A null or empty list leaves the form unchanged.
		if ((tasks == null) || tasks.isEmpty()) {
			return;
		}

		// Use the first one to set basic values
		this.setTaskInstance(tasks.get(0));

		// After the loop this holds the last task's parameter list. Those objects, with merged
		// values, are what the form ends up showing.
		List<TaskFormParameter> parameters = null;
		Map<String, Object> map = new HashMap<String, Object>();
		for (TaskInstance task : tasks) {
			parameters = ProcessHelper.getTaskFormParameters(task);
			for (TaskFormParameter parameter : parameters) {
				String name = parameter.getName();
				Object value = parameter.getParamValue();
				// The first task seen for a name stores its value. Later tasks only compare
				// against the stored value.
				if (map.containsKey(name)) {
					Object currentValue = map.get(name);
					if ((value != null) && (currentValue != null)) {
						if (!value.equals(currentValue)) {
							// Once a conflict is stored, later tasks keep the marker, because a
							// different or null value stores the same marker again. Example:
							// writable values "a", "a", "b" give "".
							map.put(name, parameter.isWritable() ? EMPTY_STRING : MULTIPLE_VALUES);
							continue;
						}
					} else {
						// Both null counts as agreement, so the stored null stays.
						if ((value == null) && (currentValue == null)) {
							continue;
						}
						map.put(name, parameter.isWritable() ? EMPTY_STRING : MULTIPLE_VALUES);
						continue;
					}
				} else {
					// A name seen in only one task keeps that task's value unchanged.
					map.put(name, value);
				}
			}
		}

		// Only names present in the last task are written back.
		for (TaskFormParameter parameter : parameters) {
			parameter.setParamValue(map.get(parameter.getName()));
		}

		this.setTaskFormParameters(parameters);

	}

	/**
	 * Returns a map of all writable parameter values, keyed on the parameter
	 * label
	 * 
	 * @param task
	 *            The task to build the form parameters from
	 * @return a map of all writable parameter values
	 */

	public Map<String, String> getValues(TaskInstance task) {

		// Rebuilds the parameters of the given task from the submitted values. Writable values are
		// keyed by label, so a later parameter with the same label replaces an earlier one.
		List<TaskFormParameter> parameters = ProcessHelper.getTaskFormParameters(task, this.getValues());
		Map<String, String> values = new HashMap<String, String>();
		for (TaskFormParameter parameter : parameters) {
			if (parameter.isWritable()) {
				values.put(parameter.getLabel(), (String) parameter.getParamValue());
			}
		}
		return values;
	}

	/**
	 * Returns a <code>Map</code> of parameters that have been marked for applying
	 * the values to all of the specified tasks.
	 * 
	 * @param task
	 *            The task to build the form parameters from
	 * @return <code>Map</code> of parameters that were marked for applying to
	 *         all other tasks
	 */
	public Map<String, String> getSelectedValues(TaskInstance task) {
		String[] applyToAll = this.getApplyToAll();
		List<TaskFormParameter> parameters = ProcessHelper.getTaskFormParameters(task, this.getValues());
		Map<String, String> values = new HashMap<String, String>();
		int j = 0;
		for (TaskFormParameter parameter : parameters) {
			// Because of the short-circuit, j advances only for writable parameters, which matches
			// getApplyToAll(String). A flag counts when it equals "true", ignoring case.
			if (parameter.isWritable() && applyToAll[j++].equalsIgnoreCase(Boolean.TRUE.toString())) {
				values.put(parameter.getLabel(), (String) parameter.getParamValue());
			}
		}
		return values;
	}

}
