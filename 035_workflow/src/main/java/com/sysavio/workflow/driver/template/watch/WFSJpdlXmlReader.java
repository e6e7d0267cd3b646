package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.template.ExtendedJpdlXmlReader;
import com.sysavio.workflow.exe.resource.ReleaseResource;
import com.sysavio.workflow.exe.resource.RequestResource;
import com.sysavio.workflow.exe.resource.SetResource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.node.StartState;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskController;

/**
 * This class extends {@link ExtendedJpdlXmlReader} so that resource group 
 * names are resolved to their database id at read time. 
 */
public class WFSJpdlXmlReader extends ExtendedJpdlXmlReader {

    private static final long serialVersionUID = 582032965130984683L;

    private List<ResourceGroup> groups;
    
    private static final String ACCESS = "read,write,required";
      
    private static final String PROVIDER_DISPLAY_NAME = "Provider ID";
    
    private static final String PROVIDER_ID = "providerId";
    
    private static final String TITLE_ID = "titleId";
    
    
    /**
     * Fixed action names mapped to resource action classes, shared by all instances.
     */
    private static Map<String, Class<?>> map = new HashMap<String, Class<?>>() {
        private static final long serialVersionUID = 1L;
        {
            put("resource-release", ReleaseResource.class);
            put("resource-request", RequestResource.class);
            put("set-resource", SetResource.class);        
        }
    };

    private static final Logger LOGGER = Logger.getLogger(WFSJpdlXmlReader.class);
    
    
    /**
     * All resource groups are loaded once, so groups added later are not seen by this instance.
     * The session is closed even if the query fails.
     */
    public WFSJpdlXmlReader() {
        super();
        Session session = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            Criteria criteria = session.createCriteria(ResourceGroup.class);
            groups = criteria.list();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
    
    /**
     * Returns the predefined resource actions, mapped from action name to class name.
     *
     * @return the predefined actions
     */
    public Map<String, String> getPredefinedActions() {
        // A new map is built on every call, so callers can change it without affecting the shared
        // table.
        Map<String, String> actions = new HashMap<String, String>();
        for (String key : map.keySet()) {
            actions.put(key, map.get(key).getName());
        }
        return actions;
    }
    
    /**
     * Reads the extra information for the specified node: the providerId variable
     * for the start state, the resource group for resource group aware nodes.
     *
     * @param nodeElement the node element
     * @param node the node
     * @param nodeCollection the node collection
     */
    public void readNode(Element nodeElement, Node node, NodeCollection nodeCollection) {
        // For the start state, providerId is handled only when a start task exists.
        if (node instanceof StartState) {
            Task task = processDefinition.getTaskMgmtDefinition().getStartTask(); 
            if (task != null) {
                addProviderIdVariable(task); // add providerId
            }
            
        } else if (node instanceof ResourceGroupAware) {
            // Only the first resource-group child is read.
            Element child = nodeElement.element("resource-group");
            if (child != null) {
                readResourceGroup(child, node);   
            }
        }
    }

    /**
     * Reads the resource group for the specified node.
     *
     * @param element the element
     * @param node the node
     */
    protected void readResourceGroup(Element element, Node node) {
        // Matching ignores case and stops at the first hit. A missing name attribute never matches
        // and is reported as an error.
        String name = element.attributeValue("name");
        boolean found = false;
        for (ResourceGroup group : groups) {
            if (group.getName().equalsIgnoreCase(name)) {
                found = true;
                LOGGER.debug("Found resource group " + group.getId() + " for " + name);
                if (node instanceof ResourceGroupAware) {
                    ((ResourceGroupAware)node).setResourceGroupID(group.getId());
                }
                break;
            }
        }
        if (!found) {
            // Recorded as a parse error rather than thrown, so the rest of the template is still
            // read.
            addError("Failed to find resource group " + name +
                    " at node " + node.getName());
        }
    }

    /**
     * Adds the providerId variable to the variables for the initial task if one
     * does not exist or the existing variable is optional.
     *
     * @param task the task
     */
    @SuppressWarnings("unchecked")
    protected void addProviderIdVariable(Task task) {
        TaskController taskController = task.getTaskController();
        Collection<TaskVariable> variables = taskController.getVariableAccesses();

        // Only needed when a required titleId variable is present
        if (!hasTitleIdVariable(variables)) {
            return;
        }
        
        TaskVariable providerId = getProviderIdVariable(variables);
        // A missing variable is added already required.
        if (providerId == null) {
            variables.add(createProviderIdVariable());
            LOGGER.info("Added providerId variable");
        } else if (!providerId.isRequired()) {
            // An optional variable is replaced by a required copy rather than changed in place.
            makeVariableRequired(variables, providerId);
            LOGGER.info("Variable providerId is required");
        }
    }

    /**
     * Checks for the titleId variable in the specified collection and returns
     * true if found and required.
     *
     * @param variables the variables
     *
     * @return true, if successful
     */
    protected boolean hasTitleIdVariable(Collection<TaskVariable> variables) {
        for (TaskVariable variable : variables) {
            // The name must match exactly and the variable must be required; an optional titleId
            // does not trigger the providerId handling.
            if (TITLE_ID.equals(variable.getVariableName()) && variable.isRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the providerId variable from the specified collection.
     *
     * @param variables the variables
     *
     * @return the provider id variable
     */
    protected TaskVariable getProviderIdVariable(Collection<TaskVariable> variables) {
        for (TaskVariable variable : variables) {
            if (PROVIDER_ID.equals(variable.getVariableName())) {
                return variable;
            }
        }
        return null;
    }

    /**
     * Creates the providerId variable.
     *
     * @return the task variable
     */
    protected TaskVariable createProviderIdVariable() {
        // ACCESS makes the new variable readable, writable and required, shown as "Provider ID".
        return new TaskVariable(PROVIDER_ID, ACCESS, PROVIDER_DISPLAY_NAME,
                Datatype.STRING);
    }

    /**
     * Make the variable required by replacing it in the collection.
     *
     * @param variables the variables
     * @param variable the variable
     */
    protected void makeVariableRequired(Collection<TaskVariable> variables, 
            TaskVariable variable) {
        // The copy keeps the name, mapped name and datatype but always gets ACCESS, whatever
        // access the old variable had. Removal depends on the collection's equality rules.
        variables.remove(variable);
        variables.add(new TaskVariable(variable.getVariableName(), ACCESS, variable
                .getMappedName(), variable.getDatatype()));
    }
}
