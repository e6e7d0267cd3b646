/*
 * A jBPM action handler that gives back the resource held by the executing token. It first asks
 * the resource service whether the node's resource group needs a resource at all. If it does, it
 * clears the allocation variables under the process lock. It then sends a ReleaseResourceEvent
 * through DefaultMediator and deletes the token's transient resource and task-assigner variables.
 * It clears the same variable names that RequestResource reads and SetResource writes.
 */
package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.ExecutionContext;

public class ReleaseResource implements ActionHandler {

	private static final String ALLOCATED_RESOURCE = "_allocated_resource_";
	private static final Logger LOGGER = Logger.getLogger(ReleaseResource.class);
	private static final long serialVersionUID = 2457819245589204128L;

	public void execute(ExecutionContext ec) throws Exception {
		
		if (!needsResource(ec)) {
			return;
		}
		
		CustomToken token = (CustomToken) ec.getToken();
		Node node = getResourceGroupAwareNode(ec);

		// Runs before the ResourceGroupAware check below. A node that isn't ResourceGroupAware
		// passes needsResource, has its variables cleared here, and only then fails with
		// ActionException.
		clearResourceAllocationKey(ec);

		String name = "_resource_" + token.getId();
		ContextInstance ci = token.getProcessInstance().getContextInstance();
		
		if(!(node instanceof ResourceGroupAware)) {
			throw new ActionException(token + " cannot release resource for this node: " + node.getName());
		}
		Long resourceGroupId = ((ResourceGroupAware)node).getResourceGroupID(); 
		Resource resource = (Resource) ci.getTransientVariable(name);
		if(resource != null) {
			LOGGER.info(token + " node (" + node.getName() + ") releasing resource " + resource);
		}else{
			LOGGER.info(token + " node (" + node.getName() + ") releasing resource");
		}
		// The event carries the group node, not the inner node the token sits on, and a null
		// resource when no transient "_resource_" variable exists for the token.
		DefaultMediator.getInstance().send(new ReleaseResourceEvent(this, token, node, resourceGroupId, resource));

		//remove transient variable
		ci.deleteTransientVariable(name);
		ci.deleteTransientVariable("_task_assigner_" + token.getId());
	}

	/**
	 * Moves the transient allocation key for this token into a persistent variable. It then nulls
	 * the per-token allocation variable, the process-wide default one, and the current-resource
	 * variable for the group node. For token 7 under group "build" these are "_resource_host_7",
	 * "_resource_host" and "_current_resource_build7". All of this runs under the process lock, so
	 * it doesn't interleave with SetResource's write.
	 */
	private void clearResourceAllocationKey(ExecutionContext ec) {
		String defaultVariableName = RequestResource.RESOURCE_ALLOCATION_VAR;
		String variableName = defaultVariableName + "_" + ec.getToken().getId();
		WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
		String name = ALLOCATED_RESOURCE + ec.getToken().getId();
		
		Node node = getResourceGroupAwareNode(ec);
		process.lock();
		try{
			ContextInstance ci = process.getContextInstance();
			String value = (String) ci.getTransientVariable(name);
			if(value != null) {
				ci.setVariable(name, value);
				ci.deleteTransientVariable(name);
			}
			if(ci.getVariable(variableName) != null) {
				ci.setVariable(variableName, null);
			}
			if(ci.getVariable(defaultVariableName) != null) {
				ci.setVariable(defaultVariableName, null);
			}
			String current = "_current_resource_" + node.getName() + ec.getToken().getId();
			if(ci.getVariable(current) != null) {
				LOGGER.debug(ec.getToken() + " deleting " + current);
				ci.setVariable(current, null);
			}
		} finally {
			process.unlock();
		}
	}
	
	/**
	 * Returns false when the node has no resource group. Returns true without asking the service
	 * when the node isn't ResourceGroupAware, which leads execute to throw.
	 */
	private boolean needsResource(ExecutionContext context) {
		Node node = getResourceGroupAwareNode(context);
		if (!(node instanceof ResourceGroupAware)) {
			return true;
		}
		Long resourceGroupId = ((ResourceGroupAware)node).getResourceGroupID();
		if (resourceGroupId == null) { 
			return false;
		}
		IInternalResourceService service = (IInternalResourceService)ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
		// Boolean.getBoolean is true only when the JVM system property is set to "true". In that
		// case only a ManualTaskNode still needs a resource, and this tests the context's own node
		// rather than the group node.
		return service.needsResource(resourceGroupId) && (!Boolean.getBoolean("com.sysavio.workflow.resourcemanager.consumertrace.disable") || context.getNode() instanceof ManualTaskNode); 
	}
	
	/**
	 * Starts at the transition source, or at the token's node when there is none. It then walks up
	 * the super states and returns the nearest NodeGroup ancestor, so all nodes inside one group
	 * share its resource group. With no NodeGroup ancestor, the starting node itself is returned.
	 */
	private Node getResourceGroupAwareNode(ExecutionContext context) {
		Node node = context.getTransitionSource();
		if(node == null) {
			node = context.getToken().getNode();
		}
		Node parent = node;
		while (parent.getSuperState() instanceof SuperState) {
			parent = parent.getSuperState();
			if (parent instanceof NodeGroup) {
				return parent;
			}
		}
		return node;
	}
	
}
