package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProtectionKey;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.web.util.GraphPainter;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jbpm.context.def.VariableAccess;

public class WorkOrderTemplateForm extends BaseForm {
	private String templateName;
	private String duration = null;

	private List<TaskFormParameter> workOrderParams = new ArrayList<TaskFormParameter>();
	private String[] values;
	private List templateList = null;
	private String priority = null;
	private List<ProcessPriority> priorityList = null;
	private List<WorkOrderTaskForm> templateTasks = new ArrayList<WorkOrderTaskForm>();
	private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();
	private static final long serialVersionUID = -7183452043445722871L;

	/**
	 * Does nothing, so lists filled by setTemplate keep their contents.
	 */
	public void reset() {
	}

	/**
	 * @return the templateTasks
	 */
	public List<WorkOrderTaskForm> getTemplateTasks() {
		return templateTasks;
	}

	/**
	 * @return the duration
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * @return the workOrderParams
	 */
	public List<TaskFormParameter> getWorkOrderParams() {
		return workOrderParams;
	}

	/**
	 * @param templateParams
	 *            the workOrderParams to set
	 */
	public void setWorkOrderParams(List<TaskFormParameter> templateParams) {
		this.workOrderParams = templateParams;
	}

	public void setParamValue(String[] values) {
		this.values = values;
	}

	public String[] getParamValue() {
		return this.values;
	}

	/**
	 * @return the templateList
	 */
	public List getTemplateList() {
		return templateList;
	}

	/**
	 * @param templateList
	 *            the templateList to set
	 */
	public void setTemplateList(List templateList) {
		this.templateList = templateList;
	}

	/**
	 * @return the priority
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * @return the priorityList
	 */
	public List<ProcessPriority> getPriorityList() {
		return priorityList;
	}

	/**
	 * @return the protection Keys
	 */
	public Set<ProtectionKey> getProtectionKeys() {
		return protectionKeys;
	}


	public String getTemplateName() {
		return templateName;
	}

	/**
	 * @param name
	 */
	public void setTemplateName(String name) {
		this.templateName = name;
	}

	/**
	 * Fills the form from the template: name, start task parameters,
	 * protection keys and the painted task graph.
	 */
	public void setTemplate(WorkflowTemplate template) {
		this.templateName = template.getName();

		Iterator iterator = template.getStartTaskVariables().iterator();
		while (iterator.hasNext()) {
			// Every start task variable must be a TaskVariable, or the cast throws
			// ClassCastException.
			VariableAccess variable = (TaskVariable) iterator.next();
			this.workOrderParams.add(new TaskFormParameter(variable));
		}

		this.protectionKeys = template.getProtectionKeys();
		GraphPainter graphPainter = new GraphPainter();
		// The painter fills templateTasks in place with the template's tasks.
		graphPainter.paint(template, this.templateTasks);
	}

}
