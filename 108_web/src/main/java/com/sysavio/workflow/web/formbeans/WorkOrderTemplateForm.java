/*
 * Struts form bean holding a workflow template for display: its name, start parameters, protection
 * keys, task list and the list of template names to choose from. setTemplate is the only method
 * that derives state from a template; the rest are plain accessors.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.ProcessPriority;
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
	private String duration=null;		
	private List<TaskFormParameter> workOrderParams = new ArrayList<TaskFormParameter>();
	/**
	 * Raw list that the dispatch action fills with template full names.
	 */
	private List templateList = null;
	private String priority = null;
	private List<ProcessPriority> priorityList = null;
	private List<WorkOrderTaskForm> templateTasks = new ArrayList<WorkOrderTaskForm>();
	private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();
	private String[] values;

	private static final long serialVersionUID = -7183452043445722871L;

	public void reset(){}

	public List<WorkOrderTaskForm> getTemplateTasks() {
		return templateTasks;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration=duration;
	}

	public List<TaskFormParameter> getWorkOrderParams() {
		return workOrderParams;
	}

	public void setWorkOrderParams(List<TaskFormParameter> workOrderParams) {
		this.workOrderParams = workOrderParams;
	}

	/**
	 * The submitted parameter values are kept in the values field and reached through the
	 * paramValue property name.
	 */
	public void setParamValue(String[] values)  {
		this.values = values;
	}

	public String[] getParamValue() {
		return values;
	}

	public List getTemplateList() {
		return templateList;
	}

	public void setTemplateList(List templateList) {
		this.templateList = templateList;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public List<ProcessPriority> getPriorityList() {
		return priorityList;
	}

	public Set<ProtectionKey> getProtectionKeys()
	{
		return protectionKeys;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName (String name) {
		this.templateName = name;
	}


	public void setTemplate(WorkflowTemplate template) {
		// Set Start Params
		templateName = template.getFullName();
		// Each start-task variable is wrapped in a TaskFormParameter and appended to
		// workOrderParams; the list is not cleared first, so existing entries stay ahead of the
		// new ones.
		for (Iterator iterator = template.getStartTaskVariables().iterator(); iterator.hasNext();) {
			VariableAccess task = (TaskVariable) iterator.next();

			TaskFormParameter current = new TaskFormParameter(task);
			workOrderParams.add(current);
		}
		// The field is reassigned to the template's own set rather than having the keys added into
		// the existing one.
		protectionKeys = template.getProtectionKeys();

		// The task list is handed to GraphPainter together with the template; getTemplateTasks
		// returns that same list.
		new GraphPainter().paint(template, templateTasks);

	}

}
