/*
 * Process-wide singleton that holds per-template caches of transitions and of nodes by name, a set
 * of error messages, and resource group lookups. The binary coder calls it to detach transition
 * endpoints into node names before serializing and to reattach them afterwards. It also calls it
 * to remap resource group ids by name after decoding. Lookup misses and action classes that cannot
 * be loaded are recorded as errors instead of being thrown. Callers read the errors with getErrors
 * and reset them with cleanError.
 */
package com.sysavio.workflow.driver.template.coder;

import com.google.common.collect.Sets;
import com.sysavio.workflow.core.AbstractTaskNode;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ExtendedTransition;
import com.sysavio.workflow.core.util.SessionUtils;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.def.Transition;
import org.jbpm.util.ClassLoaderUtil;
import org.springframework.util.CollectionUtils;

public class TemplateNodeResourceBinder {
	private static final Logger LOGGER = Logger
			.getLogger(TemplateNodeResourceBinder.class);
	/**
	 * The set keeps insertion order, and an identical message is kept only once.
	 */
	private Set<String> errors = Sets.newLinkedHashSet();
	/**
	 * Transitions cached per template, keyed by the template's full name.
	 */
	private Map<String, List<TransitionWrapper>> transtionCache = new HashMap<String, List<TransitionWrapper>>();
	/**
	 * Nodes cached per template; checked before looking the node up in the
	 * template itself.
	 */
	private Map<String, Map<String, Node>> templateNodes = new HashMap<String, Map<String, Node>>();

	private List<AbstractTaskNode> taskNodes = new ArrayList<AbstractTaskNode>();

	private static TemplateNodeResourceBinder instance = new TemplateNodeResourceBinder();

	public static TemplateNodeResourceBinder get() {
		return instance;
	}

	/**
	 * The list for a template is created on first use. Later transitions are appended in order,
	 * and duplicates are kept.
	 */
	public void cacheTransition(String templateFullname,
			TransitionWrapper transitionWrapper) {
		transtionCache.putIfAbsent(templateFullname, new ArrayList<>());
		List<TransitionWrapper> transtions = transtionCache
				.get(templateFullname);
		transtions.add(transitionWrapper);
	}

	public void cacheTaskNode(AbstractTaskNode taskNode) {
		this.taskNodes.add(taskNode);
	}

	/**
	 * The key has to be the template full name used in cacheTransition, or nothing is removed.
	 */
	public void clearTransitions(String templateName) {
		this.transtionCache.remove(templateName);
	}

	/**
	 * Rebinds the cached transitions of the template to its nodes.
	 */
	public void rebuildTransitionLink(WorkflowTemplate workflowTemplate) {
		// A missing from node is recorded as an error, while a missing to node is skipped
		// silently. In both cases the transition keeps whatever endpoint it already had.
		List<TransitionWrapper> transtions = transtionCache
				.get(workflowTemplate.getFullName());
		if (transtions == null) {
			return;
		}
		for (TransitionWrapper transitionWrapper : transtions) {
			transitionWrapper.getInstance().setProcessDefinition(
					workflowTemplate);

			// bind from
			Node fromNode = findBindedNode(workflowTemplate,
					transitionWrapper.getFromNode());
			if (fromNode != null) {
				transitionWrapper.setFrom(fromNode);
			}

			// bind to
			Node toNode = findNodeByName(workflowTemplate,
					transitionWrapper.getToNode());
			if (toNode != null) {
				transitionWrapper.setTo(toNode);
			}
			Transition transition = transitionWrapper.getInstance();
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Rebind Transition:" + transition.getClass() + "| "
						+ transition.hashCode() + "|"
						+ getNodeName(transition.getFrom()) + " >> "
						+ getNodeName(transition.getTo()));
		}
	}

	private void addNoNodeError(WorkflowTemplate template, String nodeName) {
		String error = "Cannot find Node[" + nodeName + "] "
				+ " in template [" + template.getFullName() + "].";
		LOGGER.error(error);
		addError(error);
	}

	/**
	 * The per-template node cache is checked first, and template.findNode is used only when the
	 * cache has no match. A blank name returns null without searching.
	 */
	public Node findNodeByName(WorkflowTemplate template, String nodeName) {
		if (StringUtils.isBlank(nodeName)) {
			return null;
		}
		Node node = findNodeInCache(template.getFullName(), nodeName);
		if (node == null) {
			node = template.findNode(nodeName);
		}

		return node;
	}

	public Node findBindedNode(WorkflowTemplate template, String nodeName) {
		Node node = findNodeByName(template, nodeName);
		if (node == null) {
			addNoNodeError(template, nodeName);
		}
		return node;
	}

	/**
	 * Caches the nodes of the template by name, those nested in super states included, so that
	 * nodes the template cannot find by their name are found.
	 */
	public void initTemplateNodeInfo(WorkflowTemplate template) {
		// Only the first call for a full name builds the cache. Nodes added to the template later
		// are not picked up.
		if (templateNodes.containsKey(template.getFullName())) {
			return;
		}
		Map<String, Node> nodes = new HashMap<String, Node>();
		collectNodes(template.getNodes(), nodes);
		templateNodes.put(template.getFullName(), nodes);
	}

	/**
	 * Recurses into nested node collections. For example, a super state S containing node a gives
	 * the keys S and a, and a nested node overwrites an earlier node with the same name.
	 */
	private void collectNodes(List<?> nodes, Map<String, Node> result) {
		if (nodes == null) {
			return;
		}
		for (Object element : nodes) {
			Node node = (Node) element;
			result.put(node.getName(), node);
			if (node instanceof NodeCollection) {
				collectNodes(((NodeCollection) node).getNodes(), result);
			}
		}
	}

	/**
	 * Adds an error when the action handler class of the node cannot be loaded.
	 */
	public void verifyActionClass(Node node) {
		Action action = node.getAction();
		if ((action == null) || (action.getActionDelegation() == null)) {
			return;
		}
		String className = action.getActionDelegation().getClassName();
		try {
			// Passing false loads the class without running its static initializers. A missing
			// class becomes an error entry instead of an exception.
			Class.forName(className, false, ClassLoaderUtil.getClassLoader());
		} catch (ClassNotFoundException e) {
			String error = "Cannot find action class[" + className + "] of Node[" + node.getName() + "].";
			LOGGER.error(error);
			addError(error);
		}
	}

	private Node findNodeInCache(String templateName, String nodeName) {
		Map<String, Node> nodes = templateNodes.get(templateName);
		if (nodes != null) {
			return nodes.get(nodeName);
		}
		return null;
	}

	private String getNodeName(Node node) {
		// The hash code is added so the debug output can tell apart two node objects that share a
		// name.
		return node == null ? null : node.getName() + "|" + node.hashCode();
	}

	public void rebuildNodeResource(WorkflowTemplate workflowTemplate,
			Map<Long, String> oldResourceMap) {
		// Only the top-level nodes of the template are checked. For example, a stored map {5 ->
		// ops} and a current group ops with id 9 change the node's id from 5 to 9. Names are
		// lower-cased on both sides, so the match ignores case. If a name is not found, the id
		// stays as it was.
		Map<String, Long> newResourceNames = loadResourceGroupNameToKey();
		LOGGER.debug("find resource group:" + newResourceNames.size());
		List<Node> nodes = workflowTemplate.getNodes();
		LOGGER.debug("reload resource id for  template:"
				+ workflowTemplate.getName());
		for (Node node : nodes) {
			if (!(node instanceof ResourceGroupAware)) {
				continue;
			}
			ResourceGroupAware rgaNode = (ResourceGroupAware) node;
			String resourceName = oldResourceMap.get(rgaNode
					.getResourceGroupID());
			if (newResourceNames.containsKey(resourceName)) {
				Long resourceId = newResourceNames.get(resourceName);
				rgaNode.setResourceGroupID(resourceId);
				LOGGER.debug("reset the resource group id: " + resourceId
						+ " for: " + resourceName);
			}
		}
	}

	private Map<String, Long> loadResourceGroupNameToKey() {
		// When a preset map has been set, it is returned and the database is not queried.
		// Otherwise the database is queried on every call.
		if (resourceGroupName2Key != null) {
			return resourceGroupName2Key;
		}
		Map<String, Long> name2Key = new HashMap<String, Long>();
		List<ResourceGroup> groups = loadResourceGroup();
		if (!CollectionUtils.isEmpty(groups)) {
			for (ResourceGroup group : groups) {
				name2Key.put(group.getName().toLowerCase(), group.getId());
			}
		}
		return name2Key;
	}

	// preset name to key mapping; when set, the database is not queried
	private static Map<String, Long> resourceGroupName2Key = null;

	public static void setResourceGroupName2Key(
			Map<String, Long> resourceGroupName2Key) {
		TemplateNodeResourceBinder.resourceGroupName2Key = resourceGroupName2Key;
	}

	public Map<Long, String> loadResourceGroupKeyToName() {
		// An empty table gives an immutable empty map. Names are lower-cased here so they match
		// loadResourceGroupNameToKey.
		List<ResourceGroup> groups = loadResourceGroup();
		if (CollectionUtils.isEmpty(groups)) {
			return Collections.emptyMap();
		}

		Map<Long, String> keyToName = new HashMap<Long, String>();
		for (ResourceGroup group : groups) {
			keyToName.put(group.getId(), group.getName().toLowerCase());
		}
		return keyToName;
	}

	public static List<ResourceGroup> loadResourceGroup() {
		// A new Hibernate session is opened for each call and closed in the finally block even
		// when the query fails. The returned list is never null.
		Session session = HibernateUtil.getSessionFactory().openSession();
		List<ResourceGroup> groups = new ArrayList<>();
		try {
			Criteria criteria = session.createCriteria(ResourceGroup.class);
			List<ResourceGroup> result = criteria.list();
			if (!CollectionUtils.isEmpty(result)) {
				groups.addAll(result);
			}
		} finally {
			SessionUtils.closeSession(session);
		}
		return groups;
	}

	/**
	 * Add the error
	 * 
	 * @param error
	 */
	public void addError(String error) {
		this.errors.add(error);
	}

	public Set<String> getErrors() {
		// This returns the live set. TemplateCoderBinaryImpl.getErrors copies it.
		return this.errors;
	}

	public void cleanError() {
		this.errors.clear();
	}

	/**
	 * Before encoding, remove the Node instance from the Transition for
	 * rebinding the node later
	 * 
	 * @param templateWrapper
	 */
	public void removeTransitionNodeRefere(WorkflowTemplateWrapper templateWrapper) {
		// The names have to be stored before the nodes are cleared. An endpoint that is already
		// null leaves its stored name unchanged.
		if (templateWrapper.getTransitions() == null) {
			return;
		}
		Node from;
		Node to;
		for (ExtendedTransition extendedTransition : templateWrapper.getTransitions()) {
			from = extendedTransition.getFrom();
			if (from != null) {
				extendedTransition.setFrom(null);
				extendedTransition.setFromNodeName(from.getName());
			}

			to = extendedTransition.getTo();
			if (to != null) {
				extendedTransition.setTo(null);
				extendedTransition.setToNodeName(to.getName());
			}
		}
	}

	/**
	 * Rebind the node instances to the Transition by their node names
	 * 
	 * @param templateWrapper
	 */
	public void rebindTransitionNodeRefere(WorkflowTemplateWrapper templateWrapper) {
		// Nodes are looked up in the wrapper's name map, not in the template. A name with no match
		// is only logged and is not added to the error set.
		if (templateWrapper.getTransitions() == null) {
			return;
		}
		String nodeName;
		Node node;
		for (ExtendedTransition extendedTransition : templateWrapper
				.getTransitions()) {
			nodeName = extendedTransition.getFromNodeName();
			if (StringUtils.isNotBlank(nodeName)) {
				node = templateWrapper.getNodes().get(nodeName);
				if (node != null) {
					extendedTransition.setFrom(node);
				} else {
					LOGGER.error("Cannot find node : " + nodeName + " in template["+templateWrapper.getName()+"]");
				}
			}

			nodeName = extendedTransition.getToNodeName();
			if (StringUtils.isNotBlank(nodeName)) {
				node = templateWrapper.getNodes().get(nodeName);
				if (node != null) {
					extendedTransition.setTo(node);
				} else {
					LOGGER.error("Cannot find node : " + nodeName + " in template["+templateWrapper.getName()+"]");
				}
			}
		}
	}
}
