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
 * This bean is used to capture all the information required when adding a template to the list
 * of available templates. It also allows parsing of the information present in a captured
 * template to populate the visual display of that template.
 * 
 */
public class WorkOrderTemplateForm extends TemplateSelectorKeyForm {
	
	private String templateName;
	private String duration = null;
	private List<TaskFormParameter> workOrderParams = new ArrayList<TaskFormParameter>();
	private String priority = null;
    private List<ProcessPriority> priorityList = null;
    private List<WorkOrderTaskForm> templateTasks = new ArrayList<WorkOrderTaskForm>();
    private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();
    private String [] names;
    private String [] values;
    private Collection<String> annotations;
    private Collection<String> dependencies = new ArrayList<>();
    private String [] timeouts;
    private boolean imagePresent;
    private Map<Node,Double> averages;
    private static final long serialVersionUID = -7183452043445722871L;

    //Contains the list names
    private String[] listNames;
    //Contains the list of values for each list, jsf cannot find each value by name
    private String[] listElementsValues;
    
    private String sourcePageUrl;

    /**
     * Not required
     */
    @Override
    public void reset() {
    	
    }

    /**
     * Get the tasks in this workOrder
     * @return List<WorkOrderTaskForm>
     */
    public List<WorkOrderTaskForm> getTemplateTasks() {
    	
    	return templateTasks;
    }
	
    /**
     * @return String
     */
	public String getDuration() {
		return duration;
	}

	/**
	 * @param duration
	 */
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	/**
	 * Get a list of sorted parameters by Lable that this work order  requires to start.
	 * @return List of TaskFormParameter
	 */
	public List<TaskFormParameter> getStartVariables() {

		// Sorts a copy, so the order of workOrderParams is left unchanged. A null label throws a
		// NullPointerException in compareTo.
		List<TaskFormParameter> var = new ArrayList<TaskFormParameter>(workOrderParams);
		Collections.sort(var, new Comparator<TaskFormParameter>(){
	           @Override
			public int compare(TaskFormParameter o1, TaskFormParameter o2) {
	            return o1.getLabel().compareTo(o2.getLabel());
	           }
		});
 		
		return var;
	}

	/**
	 * @return List of TaskFormParameter
	 */
	public List<TaskFormParameter> getWorkOrderParams() {
		return workOrderParams;
	}

	/**
	 * @param workOrderParams List of TaskFormParameter
	 */
	public void setWorkOrderParams(List<TaskFormParameter> workOrderParams) {
		this.workOrderParams = workOrderParams;
	}

	/**
	 * @param value String[] 
	 */
	public void setParamValue(String[] value) {
		this.values = value;
	}
	
	/**
	 * @return String[] 
	 */
	public String[] getParamValue() {
		return this.values;
	}

	/**
	 * Get the timeouts for the tasks in this workOrder
	 * @return String[]
	 */
	public String [] getTimeouts() {
		return timeouts;
	}

	/**
	 * Set the timeouts for tasks in this workOrder
	 * @param timeouts String []
	 */
	public void setTimeouts(String [] timeouts) {
		this.timeouts = timeouts;
	}

	/**
	 * Get the average time spent in each task of this work order.
	 * @return Map a map containing all of the tasks and their average completion time.
	 */
	public Map<Node, Double> getAverages() {
		return averages;
	}

	/**
	 * Set the map in a work order containing the tasks and their average time.
	 * @param averages Map a map containing tasks and their average time.
	 */
	public void setAverages(Map<Node, Double> averages) {
		this.averages = averages;
	}

	/**
	 * Builds one parameter per start variable, in start-variable order. LIST variables take their
	 * values by variable name from getListParamsValues(). Every other variable takes the next
	 * entry of paramValue, so that array must hold one entry per non-list variable, in the same
	 * order.
	 */
	public List<TaskFormParameter> getAllSubmitedParameters(){
		
		List<TaskFormParameter> formParameters = new ArrayList<TaskFormParameter>();      
		// Only non-list variables advance this index. A list variable between two text fields does
		// not use up a slot.
		int i =0;
		String[] values = getParamValue();
		Map<String, List<String>> listValues = getListParamsValues();
		for(TaskVariable var : getStartTaskVariables()){

			Object value = null;
			if(var.getDatatype() == Datatype.LIST){
				value = listValues.get(var.getVariableName());
				if(value == null){
					// A list variable with no submitted elements gets an empty list, never null.
					value = new ArrayList<String>();
				}
			}else{
				// If fewer values were submitted than there are non-list variables, the remaining
				// ones get a null value instead of throwing.
				if(values != null && i < values.length){
					value = values[i++];
				}
			}
			TaskFormParameter param = new TaskFormParameter(var, value);
			formParameters.add(param);
		}
		return formParameters;
	}
	
	/**
	 * Get the values submitted for the start task's dynamically generated form, keyed by parameter name
	 * in the order of the template's start variables.
	 * @return Map<String,Object> Mapping of <name,value> for start tasks.     
	 */
	public Map<String,Object> getSubmittedParameters() {
		
		
		
		// LinkedHashMap keeps the start-variable order from getAllSubmitedParameters().
		Map<String,Object> submittedParameters =  new LinkedHashMap<String, Object>();
		
		for(TaskFormParameter param : getAllSubmitedParameters()){
			
			submittedParameters.put(param.getName(),convertValue(param));
			
		}

		return submittedParameters;
	}
	
	private String convertValue(TaskFormParameter param) {

		if(Datatype.valueOf(param.getType()) == Datatype.LIST){
			return param.getListValue();
		}else{
			
			String val = (String)param.getParamValue();

			// Blank or whitespace-only input is stored as null, so an empty text field counts as
			// not supplied.
			if(val == null || val.trim().isEmpty()){
				
				val = null;

			}
			
			return val;
		}
	}
	
	/**
	 * Get a copy of the start variables of the tempalte present
	 * @return Collection<TaskVariable> Copy of the start variables of a template
	 */
	private Collection<TaskVariable> getStartTaskVariables(){

		// The template is looked up by templateName on every call, so templateName must be set
		// before the submitted values are read.
		ITemplateService service = ServiceRegistry.getDefault().lookup(ITemplateService.class);
		WorkflowTemplate template = service.getTemplateByFullName(templateName);
		return template.getStartTaskVariables();
		
	}

	/**
	 * @return String[]
	 */
	public String [] getNames() {
		return names;
	}

	/**
	 * @param names String []
	 */
	public void setNames(String [] names) {
		this.names = names;
	}

	/**
	 * @return String
	 */
	public String getPriority() {
		return priority;
	}

	/**
	 * @param priority String
	 */
	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * @return List<ProcessPriority>
	 */
	public List<ProcessPriority> getPriorityList() {
		return priorityList;
	}

	/**
	 * Get the protection keys present in this workOrder.
	 * @return Set<ProtectionKey>
	 */
	public Set<ProtectionKey> getProtectionKeys() {
		return protectionKeys;
	}

	/**
	 * Get the annotations present in this work order
	 * @return Collection<String>
	 */
	public Collection<String> getAnnotations() {
		return annotations;
	}
	
	@Override
	public String getTemplateName() {
		return templateName;
	}
	
	public Collection<String> getDependencies() {
		return dependencies;
	}
	
	/**
	 * Copies into the existing list rather than keeping the caller's collection. A later change to
	 * the argument does not affect this form. A null argument throws a NullPointerException.
	 */
	public void setDependencies(Collection<String> dependencies){
		this.dependencies.clear();
		this.dependencies.addAll(dependencies);
	}
	
	/**
	 * Set the template name
	 * @param templateName String
	 */
	@Override
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * Sets up the form bean based on the template definition passed in as a parameter.
	 * Prepares all sorts of parameters and display elements.
	 * @param template WorkflowTemplate
	 */
	public void setTemplate(WorkflowTemplate template) {

		// Start variables are appended to workOrderParams without clearing it first, so each call
		// adds another set.
		this.templateName = template.getFullName();
		this.id =template.getId();
		
		for (VariableAccess var : template.getStartTaskVariables()) {
		
			workOrderParams .add(new TaskFormParameter(var));
		}

		this.protectionKeys  = template.getProtectionKeys(); 
		this.annotations = template.getAnnotations();
		// The painter gets the averages map as it is at this point. Call setAverages before
		// setTemplate, because a later setAverages replaces only this field.
		template.breadthFirstTraversal(new BasicNodePainter(templateTasks, averages));
        
        try {
        	// The image is treated as present only if reading the entry throws nothing. Any
        	// exception leaves imagePresent unchanged.
        	template.getFileDefinition().getBytes("processimage.jpg");
        	imagePresent = true;
        } catch(Exception e){
        	// the definition has no process image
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
	 * Pairs listNames[i] with listElementsValues[i] and groups values by name in submitted order.
	 * For example, names {a,a,b} with values {1,2,3} give {a:[1,2], b:[3]}.
	 */
	public Map<String,List<String>> getListParamsValues(){
		
		// Throws if exactly one array is null or their lengths differ. If both are null, an empty
		// map is returned.
		if(onlyOneArrayIsNull(this.listNames, this.listElementsValues) || arraysHaveDifferentSizes(this.listNames, this.listElementsValues)){
			throw new IllegalStateException("The arrays listNames and listElementsValues should be both null or have the same sizes");
		}
		
		Map<String,List<String>> elementsByName = new HashMap<String,List<String>>();

		if(this.listNames == null && this.listElementsValues == null)
			return elementsByName;
		
		for (int i = 0; i < this.listNames.length; i++) {
			String eleName = this.listNames[i];
			String eleVal = this.listElementsValues[i];
			
			if(elementsByName.get(eleName) == null){
				elementsByName.put(eleName, new ArrayList<String>() );
			}
			elementsByName.get(eleName).add(eleVal);
		}
		
		return elementsByName;
	}

	public String getSourcePageUrl() {
		return sourcePageUrl;
	}

	public void setSourcePageUrl(String sourcePageUrl) {
		this.sourcePageUrl = sourcePageUrl;
	}
	
	private boolean arraysHaveDifferentSizes(String[] listNames2, String[] listElementsValues2) {
		if(listNames2 == null && listElementsValues2 == null)
			return false;
		
		// Both arrays are non-null here when called from getListParamsValues, because
		// onlyOneArrayIsNull is checked first and short-circuits.
		if(listNames2.length == listElementsValues2.length)
			return false;
		return true;
	}

	private boolean onlyOneArrayIsNull(String[] listNames2, String[] listElementsValues2) {
		return listNames2 == null && listElementsValues2 != null || listNames2 != null && listElementsValues2 == null  ;
			
	}

	public boolean isImagePresent() {
		return imagePresent;
	}
	
	
}
