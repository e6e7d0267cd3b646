package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.util.BasicNodePainter;
import com.sysavio.workflow.web.util.TaskFormParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbpm.context.def.VariableAccess;

/**
 *  Form Bean for WorkOrderTemplate stripes backing bean.
 */
public class WorkOrderTemplateForm extends BaseForm {
    /**
     * Template name.
     */
    private String templateName;

    /**
     * Duration of a template
     */
    private String duration = null;

    /**
     *  A list of template parameters
     */
    private List<TaskFormParameter> workOrderParams = new ArrayList<TaskFormParameter>();

    /**
     * A list of available templates
     */
    private List<String> templateList = null;

    /**
     * Priority of the work order
     */
    private String priority = null;

    /**
     * Priority list for a work order
     */
    private List<ProcessPriority> priorityList = null;

    /**
     * work order tasks
     */
    private List<WorkOrderTaskForm> templateTasks = new ArrayList<WorkOrderTaskForm>();

    /**
     * Protection keys that are associated with the current template. They
     * determine whether the current user can view and/or submit the template.
     */
    private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();

    /**
     * All names of the selected Work Order Template Task Parameters
     * (note: the parameter names must match those in the work order template).
     */
    private String[] names;

	/**
     * All values of the selected Work Order Template Task Parameters
     * (note: the parameter values must match those in the work order template).
     */
    private String[] values;
    
    /**
     * A collection of annotations (userParams) that are associated with the
     * current template.
     */
    private Collection<String> annotations;

    /** Generated serialVersionUID */
    private static final long serialVersionUID = -7183452043445722871L;

    /**
     * Constructor
     */
    public WorkOrderTemplateForm() {
        super();
    }

    public void reset() {
        /*
         * Intentionally empty so the form is not reset on each request.
         */
    }

    /**
     * Gets the work order tasks.
     * @return List a list of work order template tasks
     */
    public List<WorkOrderTaskForm> getTemplateTasks() {
        return templateTasks;
    }

    /**
     * Gets the duration.
     * @return String work order template duration
     */
    public String getDuration() {
        return duration;
    }

    /**
     * Sets the duration
     * @param duration A String containing the work order template duration
     */
    public void setDuration(final String duration) {
        this.duration = duration;
    }

    /**
     * Gets the Work Order Template Task Parameters.
     * @return WorkOrderTemplateParams A list of work order template parameters
     */
    public List<TaskFormParameter> getStartVariables() {
        // The list is sorted as a copy, so workOrderParams keeps its insertion order. The
        // comparison here is case-sensitive, unlike WorkOrderForm.getParameters.
        final List<TaskFormParameter> variables = new ArrayList<TaskFormParameter>(workOrderParams);
        Collections.sort(variables, new Comparator<TaskFormParameter>() {
            // Sort by label.
            public int compare(final TaskFormParameter o1, final TaskFormParameter o2) {
                return o1.getLabel().compareTo(o2.getLabel());
            }
        });
        return variables;
    }

    /**
     * @return A list of work order parameters
     */
    public List<TaskFormParameter> getWorkOrderParams() {
        return workOrderParams;
    }
    /**
     * @param workOrderParams A list of work order parameters
     */
    public void setWorkOrderParams(final List<TaskFormParameter> workOrderParams) {
        this.workOrderParams = workOrderParams;
    }

    /**
     * Set the values for the current template's parameters. Values come as
     * String array from the JSP.
     * @param values A String array containing the values for the template's parameters
     */
    public void setParamValue(final String[] values) {
        this.values = values;
    }
    /**
     * Get the values for the current template's parameters.
     * @return A String array containing the values for the template's parameters
     */
    public String[] getParamValue() {
        return values;
    }
    
    /**
     * Combine {@link #getParamValue()} and {@link #getListParamsValues()} and return it.
     * This method also checks if one parameter is of type List or not so the values can be
     * allocated correctly.
     * @return The complete list of template's parameters.
     */
	public List<TaskFormParameter> getAllSubmitedParameters() {
		List<TaskFormParameter> result = new ArrayList<TaskFormParameter>();
		// Non-list values are consumed in start-variable order, skipping list variables. The
		// paramValue array therefore needs one entry per non-list variable, in that same order.
		// For example, with variables A (string), B (list) and C (string) and values ["x","y"], A
		// gets x and C gets y. Fewer entries fail with an index error, and extra entries are
		// ignored.
		int nextNonListValue = 0;
		String[] nonListValues = getParamValue();
		// This throws IllegalStateException before any variable is handled if listNames and
		// listElementsValues do not pair up.
		Map<String, List<String>> listValues = getListParamsValues();
		// Requires templateName to name a template the loader service can find.
		Collection<TaskVariable> variables = getStartTaskVariables();
		for (TaskVariable variable : variables) {
			Object value;
			if (isList(variable)) {
				value = listValues.get(variable.getVariableName());
				// A list variable with no submitted elements gets an empty list, never null.
				if (value == null) {
					value = new ArrayList<String>();
				}
			} else {
				value = nonListValues[nextNonListValue++];
			}
			TaskFormParameter parameter = new TaskFormParameter(variable, value);
			result.add(parameter);
		}
		return result;
	}
    
	/**
	 * Utility method to easily wrap the parameter comparison
	 * @return Whether the parameter is a list or not
	 */
	private static boolean isList(TaskVariable variable) {
		// Datatypes are compared by their string form.
		return Datatype.LIST.toString().equals(variable.getDatatype().toString());
	}
    
	/**
	 * Return the total list of parameter used to start the work order
	 * @return The list of the parameters
	 */
    private Collection<TaskVariable> getStartTaskVariables() {
    	ServiceRegistry registry = ServiceRegistry.getDefault();
    	ITemplateLoaderService templateLoaderService =
    		(ITemplateLoaderService)registry.lookup(ITemplateLoaderService.class);
    	WorkflowTemplate template = templateLoaderService.getTemplateByFullName(templateName);
    	return template.getStartTaskVariables();
	}

    /**
     * Gets the Work Order Template Task Parameter names.
     * @return A String array containing all the work order template's parameter names
     */
    public String[] getNames() {
        return names;
    }

    /**
     * Sets the Work Order Template Task Parameter names.
     * @param names All names of the selected Work Order Template Task Parameters
     * (note: the parameter names must match those in the work order template).
     */
    public void setNames(final String[] names) {
        this.names = names;
    }

    /**
     * Gets the templateList.
     * @return The list of names of available templates.
     */
    public List<String> getTemplateList() {
        return templateList;
    }

    /**
     * Sets the templateList.
     * @param templateList A list of available templates
     */
    public void setTemplateList(final List<String> templateList) {
        this.templateList = templateList;
    }

    /**
     * Gets the priority of the selected work order template.
     * @return priority One of the defined priorities for work orders.
     */
    public String getPriority() {
        return priority;
    }

    /**
     * Sets the priority for the selected work order template.
     * @param priority One of the defined priorities for work orders.
     */
    public void setPriority(final String priority) {
        this.priority = priority;
    }

    /**
     * @return A list of priorities.
     */
    public List<ProcessPriority> getPriorityList() {
        return priorityList;
    }

    /**
     * @return A set of protection keys associated with current template
     */
    public Set<ProtectionKey> getProtectionKeys() {
        return protectionKeys;
    }

    /**
     * @return A collection of annotations associated with current template
     */
    public Collection<String> getAnnotations() {
        return annotations;
    }


    /**
     * @return The name of this Work Order Template
     */
    public String getTemplateName() {
        return templateName;
    }

    /**
     * @param name The name of this Work Order Template.
     */
    public void setTemplateName(final String name) {
        templateName = name;
    }

    /**
     * Fills the form from the given template.
     * @param template A representation of a Work Order Template
     */
    public void setTemplate(final WorkflowTemplate template) {
        this.templateName = template.getFullName();
        // workOrderParams and templateTasks are appended to, not cleared, so calling this twice
        // adds to the earlier entries.
        Iterator i = template.getStartTaskVariables().iterator();
        while (i.hasNext()) {
            VariableAccess variable = (TaskVariable)i.next();
            this.workOrderParams.add(new TaskFormParameter(variable));
        }
        protectionKeys = template.getProtectionKeys();
        annotations = template.getAnnotations();
        template.breadthFirstTraversal(new BasicNodePainter(templateTasks));
    }
    
	/**
	 * List parameters names are used by JSP and Action class to allocate each
	 * list element value to the correct parameter. Each entry matches the
	 * element value at the same position in listElementsValues.
	 */
	private String[] listNames;
	
	/**
	 * List values used during the setup of the work order. Each entry belongs
	 * to the list named at the same position in listNames.
	 */
	private String [] listElementsValues;

	/**
	 * @return An array of all the parameters names of type LIST
	 */
	public String[] getListNames() {
		return listNames;
	}
	
	/**
	 * While setting up a work order, JSP fills this data structure. 
	 * @return An array of all the parameters values of type LIST
	 */
	public String[] getListElementsValues() {
		return listElementsValues;
	}

	/**
	 * List values used during the setup of the work order, one per entry of
	 * listNames.
	 * @param listElementsValues An array of all the parameters values of type LIST
	 */
	public void setListElementsValues(String[] listElementsValues) {
		this.listElementsValues = listElementsValues;
	}

	/**
	 * List parameters names are used by JSP and Action class to allocate each
	 * list element value to the correct parameter.
	 * @param listNames An array containing all the parameter names of type LIST
	 */
	public void setListNames(String[] listNames) {
		this.listNames = listNames;
	}

	/**
	 * Groups the submitted list element values by list name.
	 * @return A map from list name to its values
	 */
	public Map<String, List<String>> getListParamsValues() {
		// Both arrays must be null, or both present with equal lengths. The null check must come
		// first, because arraysHaveDifferentSizes dereferences either array once they are not both
		// null.
		if (onlyOneArrayIsNull(listNames, listElementsValues) ||
				arraysHaveDifferentSizes(listNames, listElementsValues)) {
			throw new IllegalStateException("The arrays listNames and "
					+ "listElementsValues should be both null or have the same sizes");
		}
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		if (listNames == null && listElementsValues == null) {
			return result;
		}
		// Values are grouped by name and keep their submission order within each list. For
		// example, names ["a","b","a"] with values ["1","2","3"] give a=[1,3] and b=[2].
		for (int i = 0; i < listNames.length; i++) {
			String listName = listNames[i];
			String elementValue = listElementsValues[i];
			if (result.get(listName) == null) {
				result.put(listName, new ArrayList<String>());
			}
			result.get(listName).add(elementValue);
		}
		return result;
	}

	/**
	 * Check if two arrays have different sizes.
	 * @return true if the arrays have different sizes, false if both are null or the sizes match
	 */
	private boolean arraysHaveDifferentSizes(String[] first, String[] second) {
		if (first == null && second == null) {
			return false;
		}
		// If exactly one array is null this line fails, which is why getListParamsValues calls
		// onlyOneArrayIsNull first.
		if (first.length == second.length) {
			return false;
		}
		return true;
	}
    /**
     * Check if one of the two arrays is null
     */
	private boolean onlyOneArrayIsNull(String[] first, String[] second) {
		return (first == null && second != null ||
				first != null && second == null);
	}

}
