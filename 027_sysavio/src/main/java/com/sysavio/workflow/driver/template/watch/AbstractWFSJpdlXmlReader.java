package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.TaskVariable;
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
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.node.StartState;
import org.jbpm.taskmgmt.def.Task;

/**
 * Adds a providerId variable to the start task and resolves resource groups by name. The groups
 * list must be filled before nodes are read, or readResourceGroup throws a NullPointerException.
 */
public class AbstractWFSJpdlXmlReader extends ExtendedJpdlXmlReader {

	private static final long serialVersionUID = -6825024606160797395L;

	// Map showing the mapping between action name and action class.
	private static Map<String, Class<?>> map = new HashMap<String, Class<?>>() {
		private static final long serialVersionUID = 1L;

		{
			put("resource-release", ReleaseResource.class);
			put("resource-request", RequestResource.class);
			put("set-resource", SetResource.class);
		}
	};

	// Records the resource groups for resource access nodes.
	protected List<ResourceGroup> groups;

	/**
	 * Both created and rewritten variables get this access string, which marks them required.
	 */
	private static final String ACCESS = "read,write,required";
	private static final String PROVIDER_DISPLAY_NAME = "Provider ID";
	private static final String PROVIDER_ID = "providerId";
	private static final String TITLE_ID = "titleId";

	/**
	 * Returns a new map on each call, mapping action names to class names.
	 */
	@Override
	public Map<String, String> getPredefinedActions() {
		Map<String, String> actions = new HashMap<String, String>();
		for (String key : map.keySet()) {
			actions.put(key, map.get(key).getName());
		}
		return actions;
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractWFSJpdlXmlReader.class);

	/**
	 * <p>
	 * Review following check points
	 * <ul>
	 * <li>the providerId variable should be added to the start task of the
	 * process if there is a titleId variable required</li>
	 * <li>the resource group of a resource group aware node is resolved</li>
	 * </ul>
	 * </p>
	 */
	@Override
	public void readNode(Element nodeElement, Node node, NodeCollection nodeCollection) {
		if (node instanceof StartState) {
			Task task = processDefinition.getTaskMgmtDefinition().getStartTask();
			// A process without a start task gets no providerId variable.
			if (task != null) {
				addProviderIdVariable(task);
			}
		} else if (node instanceof ResourceGroupAware) {
			Element child = nodeElement.element("resource-group");
			// A resource-group-aware node with no resource-group element is left unset, with no
			// error.
			if (child != null) {
				readResourceGroup(child, node);
			}
		}
	}

	/**
	 * Names match case-insensitively and the first match wins. A missing name attribute never
	 * matches, since equalsIgnoreCase(null) is false. A miss is recorded through addError instead
	 * of being thrown.
	 */
	protected void readResourceGroup(Element element, Node node) {
		String name = element.attributeValue("name");
		boolean found = false;
		for (ResourceGroup group : groups) {
			if (group.getName().equalsIgnoreCase(name)) {
				found = true;
				LOGGER.debug("Found resource group " + group.getId() + " for " + name);

				if (node instanceof ResourceGroupAware) {
					ResourceGroupAware.class.cast(node).setResourceGroupID(group.getId());
				}
				break;
			}
		}
		if (!found) {
			addError("Failed to find resource group[" + name + "] at node [" + node.getName() + "]");
		}
	}

	/**
	 * Scans through all task variables and finds if following 2 variables are
	 * present.
	 * <ul>
	 * <li>providerId</li>
	 * <li>titleId</li>
	 * </ul>
	 * 
	 * If providerId is not present, we have to add it. If providerId is present
	 * but not required, we have to make it required.
	 */
	@SuppressWarnings("unchecked")
	protected void addProviderIdVariable(Task task) {
		Collection<TaskVariable> variables = task.getTaskController().getVariableAccesses();
		// Only a required titleId triggers this. An optional titleId leaves providerId as it is.
		if (!hasTitleIdVariable(variables)) {
			// if there is no titleId variable, we don't care about providerId
			// variable.
			return;
		}

		TaskVariable providerId = getProviderIdVariable(variables);
		if (providerId == null) {
			variables.add(createProviderIdVariable());
			LOGGER.info("Added providerId variable");
		} else if (!providerId.isRequired()) {
			makeVariableRequired(variables, providerId);
			LOGGER.info("Variable providerId is required");
		}
	}

	/**
	 * Checks whether a required titleId variable is present.
	 * 
	 * @param variables
	 * @return
	 */
	protected boolean hasTitleIdVariable(Collection<TaskVariable> variables) {
		for (TaskVariable variable : variables) {
			if (TITLE_ID.equals(variable.getVariableName()) && variable.isRequired()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieves providerId variable.
	 * 
	 * @param variables
	 * @return
	 */
	protected TaskVariable getProviderIdVariable(Collection<TaskVariable> variables) {
		// When providerId appears more than once, only the first one is returned and made
		// required.
		for (TaskVariable variable : variables) {
			if (PROVIDER_ID.equals(variable.getVariableName())) {
				return variable;
			}
		}
		return null;
	}

	/**
	 * Creates providerId variable.
	 * 
	 * @return
	 */
	protected TaskVariable createProviderIdVariable() {
		return new TaskVariable(PROVIDER_ID, ACCESS, PROVIDER_DISPLAY_NAME, Datatype.STRING);
	}

	/**
	 * Remove the variable and add a new one but make it required.
	 * 
	 * @param variables
	 * @param variable
	 */
	@SuppressWarnings("unchecked")
	protected void makeVariableRequired(Collection<TaskVariable> variables, TaskVariable variable) {
		// The variable is replaced, not changed in place. Name, mapped name and datatype are kept,
		// but any other access flags become "read,write,required".
		variables.remove(variable);
		variables.add(new TaskVariable(variable.getVariableName(), ACCESS, variable.getMappedName(), variable
				.getDatatype()));
	}
}
