/*
 * Holds a web form for starting a work order from a workflow template. setTemplate fills the
 * display side: start parameters, protection keys, annotations, the painted task list, sub-process
 * dependencies and the image flag. On submit, request-bound arrays carry the values back.
 * getAllSubmitedParameters reloads the template by templateName and pairs each of its start
 * variables with a value: list variables take theirs from the parallel
 * listNames/listElementsValues arrays, and all others consume the paramValue array in order.
 * getSubmittedParameters turns that into a name-to-value map, so templateName must be set before
 * any submitted value is read.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.node.ProcessState;

/**
 * Form bean for starting a work order from a workflow template
 */
public class WorkOrderTemplateForm extends TemplateSelectorKeyForm {
    /**
     * Full name of the template, used as the only key to reload the template when submitted values
     * are read back.
     */
    private String templateName;
    private String duration = null;
    
    
    @Override
    public void reset() {
        
    }

    /**
     * Filled by the BasicNodePainter during setTemplate.
     */
    private List<WorkOrderTaskForm> templateTasks = new ArrayList<>();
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
     * One entry per template start variable; setTemplate appends to this list without clearing it.
     */
    private List<TaskFormParameter> workOrderParams = new ArrayList<TaskFormParameter>();
    /**
     * @param duration the duration to set
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }
    /**
     * Returns a sorted copy and leaves the stored list in template order; String.compareTo is
     * case-sensitive, so a label "Zeta" sorts before "alpha".
     */
    public List<TaskFormParameter> getStartVariables() {
        List<TaskFormParameter> v = new ArrayList<TaskFormParameter>(workOrderParams);
        Collections.sort(v, new Comparator<TaskFormParameter>() {
            @Override
            public int compare(TaskFormParameter o1, TaskFormParameter o2) {
                return o1.getLabel().compareTo(o2.getLabel());
            }
        });
        return v;
    }
    public List<TaskFormParameter> getWorkOrderParams() {
        return workOrderParams;
    }
    public void setWorkOrderParams(List<TaskFormParameter> params) {
        this.workOrderParams = params;
    }
    
    /**
     * Request-bound arrays; values are positional and matched only against the template's non-list
     * start variables.
     */
    private String[] names;
    private String[] values;
    private String[] timeouts;
    public void setParamValue(String[] value) {
        this.values = value;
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
	
	/**
	 * The map handed to the node painter in setTemplate, so it must be assigned before setTemplate
	 * to reach it.
	 */
	public Map<Node, Double> getAverages() {
		return averages;
	}

	public void setAverages(Map<Node, Double> averages) {
		this.averages = averages;
	}

	/**
	 * Walks the template's start variables in order, with i counting only non-list ones. With
	 * variables [a:STRING, tags:LIST, b:STRING] and values ["x","y"], a gets "x", tags gets its
	 * grouped list and b gets "y"; if values ran out, b would get null.
	 */
	public List<TaskFormParameter> getAllSubmitedParameters() {
        List<TaskFormParameter> result = new ArrayList<TaskFormParameter>();
        int i = 0;
        String[] values = getParamValue();
        Map<String, List<String>> listValues = getListParamsValues();
        for (TaskVariable tv : getStartTaskVariables()) {
            Object o = null;
            if (tv.getDatatype() == Datatype.LIST) {
                o = listValues.get(tv.getVariableName());
                if (o == null) {
                    // An empty list stands in when the request carried no entries for this list
                    // variable, so list parameters never hold null.
                    o = new ArrayList<String>();
                }

            } else {
                // A null or short values array leaves the remaining non-list parameters with a
                // null value instead of failing.
                if (values != null && i < values.length) {
                    o = values[i++];
                }
            }
            TaskFormParameter param = new TaskFormParameter(tv, o);
            result.add(param);
        }
        return result;
    }
    
    /**
     * LinkedHashMap keeps the template's start-variable order; if two parameters share a name, the
     * later value replaces the earlier one.
     */
    public Map<String, Object> getSubmittedParameters() {
        Map<String, Object> map = new LinkedHashMap<String,Object>();
        for (TaskFormParameter param : getAllSubmitedParameters()) {
            map.put(param.getName(), convertValue(param));
        }
        return map;
    }
    
    /**
     * List parameters are rendered through getListValue. Other values that are null or
     * whitespace-only become null: "  " gives null, while " x " is returned untrimmed.
     */
    private String convertValue(TaskFormParameter param) {
        if (Datatype.valueOf(param.getType()) == Datatype.LIST) {
            return param.getListValue();
        }
        
        String s = (String)param.getParamValue();
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return s;
    }

    private Collection<TaskVariable> getStartTaskVariables() {
        // Each call looks the template up again through the service registry; nothing is cached on
        // the form.
        WorkflowTemplate template = ((ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class)).getTemplateByFullName(templateName);
        return template.getStartTaskVariables();
    }


    public String[] getNames() {
        return names;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    
    private String priority = null;
    private List<ProcessPriority> priorityList = null;

    /**
     * @return the priority
     */
    public String getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }

    public List<ProcessPriority> getPriorityList() {
        return priorityList;
    }
    
    private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();

    public Set<ProtectionKey> getProtectionKeys() {
        return protectionKeys;
    }
    private Collection<String> annotations;

    public Collection<String> getAnnotations() {
        return annotations;
    }
    
    @Override
    public String getTemplateName() {
        return templateName;
    }
    private Collection<String> dependencies;

    public Collection<String> getDependencies() {
        return dependencies;
    }
    
    @Override
    public void setTemplateName(String value) {
        this.templateName = value;
    }

    /**
     * Copies the template's name and id into the form, then runs two breadth-first traversals: one
     * paints the task list, the other collects sub-process names.
     */
    public void setTemplate(WorkflowTemplate template) {
        this.templateName = template.getFullName();
        this.id = template.getId();
        
        for (VariableAccess va : template.getStartTaskVariables()) {
            workOrderParams.add(new TaskFormParameter(va));
        }
        protectionKeys = template.getProtectionKeys();
        this.annotations = template.getAnnotations();
        
        template.breadthFirstTraversal(new BasicNodePainter(templateTasks, averages));
        
        // collect the names of all templates used as sub-processes
        this.dependencies = new TreeSet<String>();
        // A TreeSet keeps the names sorted and removes repeats, so two nodes calling the same
        // sub-process yield one entry.
        template.breadthFirstTraversal(new NodeVisitor() {

            public void visit(Node node) {
                // Only ProcessState nodes whose sub-process definition is itself a
                // WorkflowTemplate are counted; other node and definition types are ignored.
                if (node instanceof ProcessState) {
                    ProcessDefinition pd = ProcessState.class.cast(node).getSubProcessDefinition();
                    
                    if (pd instanceof WorkflowTemplate) {
                        dependencies.add(WorkflowTemplate.class.cast(pd).getFullName());
                    }
                }
            }
            
        });

        // the image is present only if the definition contains it
        try {
            // The returned bytes are discarded; imagePresent becomes true only if this call
            // returns without throwing.
            template.getFileDefinition().getBytes("processimage.jpg");
            imagePresent = true;
        } catch(Exception e) {
            
        }

    }
    
    private String[] listNames;
    private String[] listElementsValues;
    private boolean imagePresent;
    private Map<Node, Double> averages;
    private static final long serialVersionUID = -7183452043445722871L;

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
     * Groups the parallel arrays by name, keeping array order within each name. For listNames
     * ["tags","tags","owner"] and values ["a","b","c"], the result is tags=[a,b] and owner=[c].
     * Both arrays null gives an empty map; exactly one null or unequal lengths throws
     * IllegalStateException.
     */
    public Map<String, List<String>> getListParamsValues() {
        if(onlyOneArrayIsNull(listNames, listElementsValues) 
                || arraysHaveDifferentSizes(listNames, listElementsValues)) {
            throw new IllegalStateException("The arrays listNames and listElementsValues should be both null or have the same sizes");
        }
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        if(listNames == null && listElementsValues == null) {
            return result;
        }
        for(int i = 0; i < listNames.length; i++) {
            String name = listNames[i];
            String value = listElementsValues[i];
            if(result.get(name) == null) {
                result.put(name, new ArrayList<String>());
            }
            result.get(name).add(value);
        }
        return result;
    }

    /**
     * Reached only after onlyOneArrayIsNull returned false, so if array1 is non-null then array2
     * is too and the length comparison cannot hit a null.
     */
    private boolean arraysHaveDifferentSizes(String[] array1, String[] array2) {
        if(array1 == null && array2 == null) {
            return false;
        } else if(array1.length == array2.length) {
            return false;
        } else {
            return true;
        }
    }

    private boolean onlyOneArrayIsNull(String[] array1, String[] array2) {
        return (array1 == null && array2 != null) || (array1 != null && array2 == null);
    }

    public boolean isImagePresent() {
        return imagePresent;
    }

}
