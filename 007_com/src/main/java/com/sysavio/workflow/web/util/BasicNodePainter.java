/*
 * A NodeVisitor that appends one WorkOrderTaskForm per visited node to the caller's list, each
 * tagged with a branch name and, where one applies, a resource group name. The name field carries
 * state between visits. It is set from a transition that arrives from a Fork, kept for later nodes
 * that have none, and cleared at a Join, so the result depends on the order in which nodes are
 * visited.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;

/**
 * Iterates through a series of nodes and processes
 * the name of a fork for each of the nodes it visits
 */
public class BasicNodePainter implements NodeVisitor {

	/**
	 * Branch name of the most recent fork path; it stays set until a Join or another fork
	 * transition replaces it.
	 */
	private String name;

	private static  final Logger logger = Logger.getLogger(BasicNodePainter.class);
	
	/**
	 * The constructor replaces this list with the caller's own list, so the caller sees every form
	 * added by visit.
	 */
	private List<WorkOrderTaskForm> forms = new ArrayList<WorkOrderTaskForm>();

	public BasicNodePainter(List<WorkOrderTaskForm> forms) {
		this.forms=forms;
		name = "";
	}

	public void visit(Node node) {
		
		// process names for only fork nodes
		if (node instanceof Join) {
			name = "";
		} else {
			Transition transition = getTransitionFromFork(node);
			if (transition != null) {
				name = transition.getName();
			}
		}
		WorkOrderTaskForm form = new WorkOrderTaskForm(node,getResourceGroup(node));
		form.setBranchName(name);
		forms.add(form);
	}

	@SuppressWarnings("unchecked")
	private Transition getTransitionFromFork(Node node) {
		// Returns the first arriving transition, in the set's iteration order, whose source node
		// is a Fork.
		Set set = node.getArrivingTransitions();
		if(set == null || set.isEmpty()){
			return null;
		}
		Iterator i = set.iterator();
		while (i.hasNext()) {
			Transition transition = (Transition) i.next();
			if (transition.getFrom() instanceof Fork) {
				return transition;
			}
		}
		return null;
	}

	/**
	 * Returns null for nodes that are not ResourceGroupAware, for a null group id, or when the
	 * lookup fails, which is logged.
	 */
	private String getResourceGroup(Node node){
		if (!(node instanceof ResourceGroupAware)){
			return null;
		}
		Long id = ResourceGroupAware.class.cast(node).getResourceGroupID();
		if (id == null){
			return null;
		}
		ResourceManagement rm = (ResourceManagement)ServiceRegistry.getDefault().lookup(ResourceManagement.class);
		try {
			return rm.getResourceGroup(id).getName();
		}catch (Exception e ){
			logger.warn("Exception in finding resource group for id: " +
							id, e);
		}
		return null;
	}

}
