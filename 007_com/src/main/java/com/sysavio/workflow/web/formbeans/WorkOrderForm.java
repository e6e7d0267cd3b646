package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.web.api.UiVariable;
import com.sysavio.workflow.web.util.CommonUtils;
import com.sysavio.workflow.web.util.ProcessVariableProvider;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Form Bean for work order operations
 */
public class WorkOrderForm extends BaseForm {

	private static final long serialVersionUID = -3330630882508991353L;

	/** <b>Parameter Value</b>: Key of a work order in the jBPM database */
	private long id;

	/** <b>Parameter Value</b>: WorkOrder instance */
	private WorkflowProcess process;

	/** <b>Parameter Value</b>: Priority of the work order task */
	private String priority = "";

	/** <b>Parameter Value</b>: Available work order priorities */
	private List<ProcessPriority> priorityList = null;

	/** Duration */
	private Date duration;

	/** Comment entered the Work Order Detail form */
	private String text;

	/**
	 * @return key of the work order in the database as Long
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the ID of the work order to set
	 */
	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * Returns a process instance of a work order
	 * 
	 * @return process
	 */
	public WorkflowProcess getProcess() {
		return process;
	}

	/**
	 * Sets a process instance of a work order
	 * 
	 * @param process
	 */
	public void setProcess(final WorkflowProcess process) {
		this.process = process;
	}

	/**
	 * Returns the duration of the work order
	 * 
	 * @return duration
	 */
	public String getDuration() {
		// Converts the date into hours, minutes and seconds
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Duration must have been set; a null date fails here.
		c.setTime(duration);

		// 3600000 is the number of milliseconds in an hour. Hours come from the raw millisecond
		// count, so they do not wrap at 24: 90,000,000 ms gives 25 hours.
		long hours = duration.getTime() / 3600000;
		// Minutes and seconds are read from a calendar in UTC.
		String value = hours + "h:" + c.get(Calendar.MINUTE) +
				"m:" + c.get(Calendar.SECOND) + "s";
		return value;
	}

	/**
	 * Sets the duration of the work order
	 * 
	 * @param duration
	 */
	public void setDuration(final Date duration) {
		this.duration = duration;
	}

	/**
	 * Returns the template name of the work order
	 * 
	 * @return process definition name
	 */
	public String getProcessDefinitionName() {
		// This and the other process getters require setProcess to have been called first.
		return this.process.getProcessDefinition().getFullName();
	}

	/**
	 * Returns the time when the work order is completed
	 * 
	 * @return end
	 */
	public String getEnd() {
		return CommonUtils.formatTime(process.getEnd());
	}

	/**
	 * Returns the parameters of work order which is of Collection type
	 * 
	 * @return parameters
	 */
	public Collection<TaskFormParameter> getParameters() {
		// The set sorts parameters by label without regard to case. Two labels that differ only in
		// case count as duplicates, and TreeSet.add keeps the first one and drops the later one.
		Collection<TaskFormParameter> parameters = new TreeSet<TaskFormParameter>(new Comparator<TaskFormParameter>() {
			@Override
			public int compare(TaskFormParameter o1, TaskFormParameter o2) {
				return o1.getLabel().compareToIgnoreCase(o2.getLabel());
			}
		});
		Map<String, Object> variables = this.process.getContextInstance().getVariables();
		// A null variables map gives an empty collection rather than an error.
		if (variables == null) { // Just in case
			return parameters;
		}
		Collection<TaskVariable> initial = this.process.getProcessDefinition().getStartTaskVariables();
		for (String name : variables.keySet()) {
			TaskFormParameter parameter = null;
			Object value = variables.get(name);
			// The scan does not stop at the first match, so if several start variables share this
			// name the last one wins.
			for (TaskVariable v : initial) {
				if (v.getVariableName().equals(name)) {
					parameter = new TaskFormParameter(v, value);
				}
			}
			// Variables not declared as start task variables are shown as read-access strings
			// labelled "name (dynamic)".
			if (parameter == null) {
				parameter = new TaskFormParameter((new TaskVariable(name,
						"read", name + " (dynamic)", Datatype.STRING)), value);
			}
			parameters.add(parameter);
		}
		return parameters;
	}

	/**
	 * Returns the priority of the work order
	 * 
	 * @return priority
	 */
	public String getPriority() {
		return this.priority;
	}

	/**
	 * Returns the requested status of the work order
	 * 
	 * @return status
	 */
	public String getRequestedStatus() {
		// The work order statuses are taken from the root token, not from any child token.
		return this.process.getRootToken().getRequestedStatus().toString();
	}

	/**
	 * Returns the time when the work order is started
	 * 
	 * @return start
	 */
	public String getStart() {
		return CommonUtils.formatTime(process.getStart());
	}

	/**
	 * Returns the status of work order
	 * 
	 * @return status
	 */
	public String getStatus() {
		return this.process.getRootToken().getStatus().toString();
	}

	/**
	 * Sets priority for the work order
	 * 
	 * @param priority
	 */
	public void setPriority(final String priority) {
		this.priority = priority;
	}

	/**
	 * Returns a list of available work order priorities
	 * 
	 * @return priorityList - List of ProcessPriority objects representing work
	 *         order priorities
	 */
	public List<ProcessPriority> getPriorityList() {
		return priorityList;
	}

	/**
	 * Sets a list of available work order priorities
	 * 
	 * @param priorityList - List of ProcessPriority objects
	 */
	public void setPriorityList(final List<ProcessPriority> priorityList) {
		this.priorityList = priorityList;
	}

	/**
	 * @return text - a comment entered in work order editor
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text - a comment entered in work order editor
	 */
	public void setText(final String text) {
		this.text = text;
	}
	
	/**
	 * Build a list of work order UI variables.
	 * @return Collection<UiVariable> The collection of all the UI variables
	 */
	public Collection<UiVariable> getVariables() {
		return new ProcessVariableProvider(process).getVariables();
	}

}
