package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.graph.NodeVisitor;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.web.formbeans.WorkOrderTaskForm;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.StartState;

/**
 * Class used to paint the workOrderTaskForm list of a WorkOrder form
 * instance of the raw order of nodes.
 */
public class BasicNodePainter implements NodeVisitor {
	
	private static final Logger logger = Logger.getLogger(BasicNodePainter.class);
	
	protected List<WorkOrderTaskForm> forms = new ArrayList<WorkOrderTaskForm>();

	/**
	 * Leaves forms as a fresh empty list. Subclasses that use this constructor fill it themselves
	 * through add.
	 */
	protected BasicNodePainter() {
	}
	
	public BasicNodePainter(List<WorkOrderTaskForm> forms) {
		this.forms = forms;
	}
	
	public void visit(Node node) {
		
		Node tempNode = node;
		
		//Nodes inside a super state are represented by their super state
		if(node.getSuperState() != null) {
			tempNode = node.getSuperState();
		}
		WorkOrderTaskForm form = new WorkOrderTaskForm(tempNode);
		
		//Check to see if this node has not already been added. The node may be a join node or the superstate could be the same for forked sub processes
		if(!forms.contains(form)) {
			setResourceGroup(form,tempNode);
			add(form);
		}
	}
	
	/**
	 * @param form
	 * @param node
	 */
	protected void setResourceGroup(WorkOrderTaskForm form, Node node) {
		
		if(node instanceof ResourceGroupAware) {
			ResourceGroupAware aware = (ResourceGroupAware) node;
			ResourceGroup group = null;
			
			if(aware.getResourceGroupID() != null) {
				try {
					group = ResourceManager.getInstance().getResourceGroup(aware.getResourceGroupID());
				} catch (FinderException e) {
					logger.warn("Exception in finding resource group for id: " + aware.getResourceGroupID(),e);
				}
				if(group != null) {
					logger.debug("Resource Group Name: " + group.getName());
					form.setResourceGroupName(group.getName());
				}
			}
		}
	}

	/**
	 * Keeps a StartState first and an EndState last. Other nodes go just before a trailing
	 * EndState. When neither start nor end, the list must already hold at least one form.
	 */
	protected void add(WorkOrderTaskForm form) {
		
		Node node = form.getNode();
		int lastIndex = forms.size()-1;
		
		if (node instanceof StartState) {
			forms.add(0, form);
		} else if(node instanceof EndState){
			forms.add(form);
		} else if (forms.get(lastIndex).getNode() instanceof EndState) {
			forms.add(lastIndex, form);
		} else {
			forms.add(form);
		}
	}
	
	
	

}
