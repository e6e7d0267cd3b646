package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.web.util.GraphPainter;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jbpm.context.def.VariableAccess;

/**
 * Form bean for starting a work order from a template: its start variables, priority, protection
 * keys and the task rows of its graph.
 */
public class WorkOrderTemplateForm extends BaseForm {

  private String templateName;
  private String duration = null;
  /**
   * Starts non-null so setTemplate can append to it directly.
   */
  private List<TaskFormParameter> workOrderParams = new ArrayList<TaskFormParameter>();
  private List templateList = null;
  private String priority = null;
  private List<ProcessPriority> priorityList = null;
  private List<WorkOrderTaskForm> templateTasks = new ArrayList<WorkOrderTaskForm>();
  private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();

  private String[] names;

  private String[] values;

  private static final long serialVersionUID = -7183452043445722871L;

  /**
   * Intentionally empty, so every field keeps its value between requests.
   */
  public void reset() {
    /*
     * This form needs no initialization
     */
  }

  /**
   * gets the template tasks
   * 
   * @return list of template Task forms
   */
  public List<WorkOrderTaskForm> getTemplateTasks() {
    return templateTasks;
  }

  /**
   * gets the template duration (timeout)
   * 
   * @return the timeout
   */
  public String getDuration() {
    return duration;
  }

  /**
   * Sets the duration
   * 
   * @param timeout
   *          the duration to set
   */
  public void setDuration(String timeout) {
    this.duration = timeout;
  }

  /**
   * Gets a copy of the workOrderParams sorted by label
   * @return the sorted workOrderParams
   */
  public List<TaskFormParameter> getStartVariables() {
    // Sorts a copy, so workOrderParams keeps its original order for the positional names and
    // values arrays. compareTo is case-sensitive, so "Zeta" sorts before "alpha".
    List<TaskFormParameter> variables = new ArrayList<TaskFormParameter>(workOrderParams);

    Collections.sort(variables, new Comparator<TaskFormParameter>() {
      @Override
      public int compare(TaskFormParameter o1, TaskFormParameter o2) {
        return o1.getLabel().compareTo(o2.getLabel());
      }});
    
    return variables;
  }

  /**
   * Gets the workOrderParams
   * 
   * @return the workOrderParams
   */
  public List<TaskFormParameter> getWorkOrderParams() {
    return this.workOrderParams;
  }

  /**
   * Sets the workOrderParams
   * 
   * @param workOrderParams
   *          the workOrderParams to set
   */
  public void setWorkOrderParams(List<TaskFormParameter> workOrderParams) {
    this.workOrderParams = workOrderParams;
  }

  public void setParamValue(String[] values) {
    this.values = values;
  }

  public String[] getParamValue() {
    return this.values;
  }

  public String[] getNames() {
    return this.names;
  }

  public void setNames(String[] names) {
    this.names = names;
  }

  /**
   * Gets the workflows
   * 
   * @return the workflows
   */
  public List getTemplateList() {
    return templateList;
  }

  /**
   * Sets the workflows
   * 
   * @param template
   *          the workflows to set
   */
  public void setTemplateList(List template) {
    this.templateList = template;
  }

  /**
   * Gets the priority
   * @return the priority
   */
  public String getPriority() {
    return priority;
  }

  /**
   * Sets the priority
   * @param priority the priority to set
   */
  public void setPriority(String priority) {
    this.priority = priority;
  }

  /**
   * Gets the priority list
   * @return the priorityList
   */
  public List<ProcessPriority> getPriorityList() {
    return priorityList;
  }

  /**
   * gets the protection keys
   * 
   * @return the protection keys
   */
  public Set<ProtectionKey> getProtectionKeys() {
    return this.protectionKeys;
  }

  /**
   * gets the template name
   * 
   * @return the template name
   */
  public String getTemplateName() {
    return this.templateName;
  }

  /**
   * sets the template name
   * 
   * @param name
   *          the template name
   */
  public void setTemplateName(String name) {
    this.templateName = name;
  }

  /**
   * Fills in this form with information from the supplied template
   * 
   * @param template the template
   */
  public void setTemplate(WorkflowTemplate template) {
    this.templateName = template.getFullName();
    // Appends to workOrderParams without clearing it first, so calling this twice lists every
    // start variable twice. Each element must be a TaskVariable, or the cast throws.
    for (@SuppressWarnings("rawtypes")
    Iterator iterator = template.getStartTaskVariables().iterator(); iterator.hasNext();) {
      VariableAccess variable = (TaskVariable) iterator.next();
      workOrderParams.add(new TaskFormParameter(variable));
    }
    // Replaces the key set with the one the template returns, rather than copying its entries.
    this.protectionKeys = template.getProtectionKeys();

    GraphPainter painter = new GraphPainter();
    // templateTasks is passed to the painter as is, not replaced.
    painter.paint(template, templateTasks);
  }

}
