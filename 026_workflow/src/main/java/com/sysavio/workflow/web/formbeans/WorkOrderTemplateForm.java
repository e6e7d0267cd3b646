/*
 * Backs the screen that starts a work order from a workflow template, holding both what is shown
 * to the user and what the user submits. setTemplate fills the form from a template: its start
 * task variables, protection keys, annotations, task nodes and whether a process image exists. On
 * submission the parallel name and value arrays are matched back to the template's sorted start
 * task variables, which are looked up again by templateName, to build the parameter map.
 * List-typed variables come from the separate listNames/listElementsValues pair, and other
 * variables take submitted values in order.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.web.util.BasicNodePainter;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.def.Node;

/**
 * This class persists data selected by the user when using the screen for
 * starting a work order using a template. The work order parameters are
 * the fields that the user will choose.
 */
public class WorkOrderTemplateForm extends TemplateSelectorKeyForm {
  private String templateName;
  private String duration = null;

  private List<TaskFormParameter> workOrderParams = new ArrayList<TaskFormParameter>();
  private String priority = null;
  private List<ProcessPriority> priorityList = null;
  private List<WorkOrderTaskForm> templateTasks = new ArrayList<WorkOrderTaskForm>();
  
  private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();

  /**
   * Held in step with values; the two arrays are kept separate here and never paired with each
   * other.
   */
  private String [] names;
  private String [] values;
  
  private Collection<String> annotations;
  private Collection<String> dependencies = new ArrayList<String>();
  private String [] timeouts;
  private boolean imagePresent;
  private Map<Node, Double> averages;
  
  private static final long serialVersionUID = -7183452043445722871L;
  
  private String [] listNames;
  private String [] listElementsValues;
  
  /**
   * Url from source page start workflow with params.
   */
  private String sourcePageUrl;

  @Override
  public void reset() {
  }

  public List<WorkOrderTaskForm> getTemplateTasks() {
    return templateTasks;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  /**
   * Returns a copy sorted by label, so the stored list keeps its own order.
   */
  public List<TaskFormParameter> getStartVariables() {
	  List<TaskFormParameter> variables = new ArrayList<TaskFormParameter>(workOrderParams);
	  Collections.sort(variables, new Comparator<TaskFormParameter>() {
		@Override
		public int compare(TaskFormParameter arg0, TaskFormParameter arg1) {
			return arg0.getLabel().compareTo(arg1.getLabel());
		}});
    return variables;
  }

  public List<TaskFormParameter> getWorkOrderParams() {
    return workOrderParams;
  }

	/**
	 * Sorts the caller's list in place, then keeps that same list. Reversing the boolean
	 * comparison puts required parameters first, and the stable sort keeps each group's order. The
	 * label sort in getStartVariables does not keep this order.
	 */
	public void setWorkOrderParams(List<TaskFormParameter> workOrderParams) {
		workOrderParams.sort(Comparator.comparing(TaskFormParameter::isRequired).reversed());
		
		this.workOrderParams = workOrderParams;
	}

  public void setParamValue(String[] values) {
    this.values = values;
  }

  public String[] getParamValue() {
    return values;
  }

  public String[] getTimeouts() {
    return timeouts;
  }

  public void setTimeouts(String[] timeouts) {
    this.timeouts = timeouts;
  }

  public Map<Node, Double> getAverages() {
    return averages;
  }

  public void setAverages(Map<Node, Double> averages) {
    this.averages = averages;
  }

  /** Returns the list of all parameters submitted from the form, one for each
   * sorted start task variable of the template. List variables take their
   * values from the list inputs, the others from the submitted values in order.
   */
  public List<TaskFormParameter> getAllSubmitedParameters() {
    List<TaskFormParameter> result = new ArrayList<TaskFormParameter>();

    // Counts only non-list variables, because the submitted values hold no entries for list
    // variables. With variables [a:STRING, b:LIST, c:STRING] and values ["x","y"], a gets "x", b
    // comes from the list map and c gets "y".
    int index = 0;
    String [] submitValues = getParamValue();
    Map<String, List<String>> listValues = getListParamsValues();
    for (TaskVariable variable: getSortedStartTaskVariables()) {
        Object value = null;
    	
    	if (variable.getDatatype() == Datatype.LIST) {
    		value = listValues.get(variable.getVariableName());
    		// A list variable the user left empty still gets an empty list rather than null.
    		if (value == null) {
    			value = new ArrayList<String>();
    		}
    	} else if (submitValues != null && index < submitValues.length) {
        	value = submitValues[index++];
        }
        TaskFormParameter parameter = new TaskFormParameter(variable, value);
        result.add(parameter);
    }
    return result;
  }

  /** 
   * Returns the parameters submitted from the workorder start form, mapped by
   * name to their converted values.
   */
  public Map<String,Object> getSubmittedParameters() {
	  Map<String, Object> map = new LinkedHashMap<String, Object>();
	  for (TaskFormParameter parameter: getAllSubmitedParameters()) {
		  map.put(parameter.getName(), convertValue(parameter));
	  }
	  return map;
  }
  
  /**
   * Treats blank or whitespace-only input as null, so "  " and "" both become null. List
   * parameters are passed through their own list value instead.
   */
  private String convertValue(TaskFormParameter parameter) {
	  if (Datatype.valueOf(parameter.getType()) == Datatype.LIST) {
		  return parameter.getListValue();
	  }
	  String s = (String)parameter.getParamValue();
	  if (s != null && s.trim().isEmpty()) {
		  s = null;
	  }
	  return s;
  }
  
  /**
   * Looks up the template service and template by name on each call, so templateName must already
   * be set.
   */
  private List<TaskVariable> getSortedStartTaskVariables() {
	  ITemplateService templateService = (ITemplateService) ServiceRegistry.getDefault().lookup(ITemplateService.class);
	  WorkflowTemplate template = templateService.getTemplateByFullName(templateName);
	  return template.getSortedStartTaskVariables();
  }

  public String[] getNames() {
    return names;
  }

  public void setNames(String[] names) {
    this.names = names;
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

  public Set<ProtectionKey> getProtectionKeys() {
	  return this.protectionKeys;
  }
  
  public Collection<String> getAnnotations() {
    return this.annotations;
  }

  @Override
  public String getTemplateName() {
    return templateName;
  }

  public Collection<String> getDependencies() {
    return dependencies ;
  }
  
  /**
   * Refills the existing collection instead of replacing it, so any reference obtained earlier
   * from getDependencies sees the new contents.
   */
  public void setDependencies(Collection<String> dependencies) {
    this.dependencies.clear();
    this.dependencies.addAll(dependencies);
  }

  @Override
  public void setTemplateName(String name) {
    this.templateName = name;
  }
  
  /**
   * Appends to workOrderParams without clearing it, so entries already present remain.
   */
  public void setTemplate(WorkflowTemplate template) {
    templateName = template.getFullName();
    
    
    this.id =  template.getId(); 
    for (VariableAccess v: template.getSortedStartTaskVariables()) {
      this.workOrderParams.add(new TaskFormParameter(v));
    }
    
    this.protectionKeys = template.getProtectionKeys();
    
    this.annotations = template.getAnnotations();
    // The painter receives the averages map as it is at this moment, so setAverages has to be
    // called first for the averages to reach it.
    template.breadthFirstTraversal(new BasicNodePainter(this.templateTasks, this.averages));
    // imagePresent becomes true only when the image lookup returns without throwing. Any exception
    // leaves the flag as it was.
    try {
      template.getFileDefinition().getBytes("processimage.jpg");
      this.imagePresent = true;
    } catch (Exception ex) {
    }
  }

	public String[] getListNames() {
		return listNames;
	}
	
	public String[] getListElementsValues() {
		return listElementsValues;
	}

	public void setListElementsValues(String[] listElementsValues) {
		this.listElementsValues = listElementsValues;
	}

	public void setListNames(String[] listNames) {
		this.listNames = listNames;
	}
	
	/**
	 * Returns the user input for a list of elements.
	 */
	public Map<String, List<String>> getListParamsValues() {
		// Both arrays must be null together or have the same length, or an IllegalStateException
		// is thrown.
		if (onlyOneArrayIsNull(listNames,listElementsValues) || arraysHaveDifferentSizes(listNames, listElementsValues)) {
			throw new IllegalStateException("The arrays listNames and listElementsValues should be both null or have the same sizes");
		}
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		if (listNames == null && listElementsValues == null)
			return result;
		// Groups values by name in submission order. Names ["tags","tags","ids"] with values
		// ["a","b","1"] give {tags:[a,b], ids:[1]}.
		for (int i=0;i<listNames.length;i++) {
			String listName = listNames[i];
			String elementValue = listElementsValues[i];
			if (result.get(listName) == null) {
				result.put(listName, new ArrayList<String>());
			} 
			result.get(listName).add(elementValue);
		}
		return result;
	}

	public String getSourcePageUrl() {
		return sourcePageUrl;
	}

	public void setSourcePageUrl(String sourcePageUrl) {
		this.sourcePageUrl = sourcePageUrl;
	}

	private boolean arraysHaveDifferentSizes(String[] listNames2, String[] listElementsValues2) {
		if (listNames2 == null && listElementsValues2 == null)
			return false;
		return listNames2.length != listElementsValues2.length;
		
	}

	private boolean onlyOneArrayIsNull(String[] listNames2, String[] listElementsValues2) {
		return (listNames2 == null && listElementsValues2 != null) ||
		       (listNames2 != null && listElementsValues2 == null);
	}

	public boolean isImagePresent() {
    return this.imagePresent;
  } 
}
