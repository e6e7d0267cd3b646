/*
 * Releases the resource a token holds back to the resource manager, as a jBPM action. execute
 * picks the node, moves allocation bookkeeping out of transient storage under the process lock,
 * and then looks for a resource stored transiently under "_resource_" plus the token id. If one is
 * found, it sends a ReleaseResourceEvent through the mediator and deletes that variable. The task
 * assigner entry for the token is deleted whether or not a resource was held.
 */
package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * The Release Resource class represents an Action that
 * is attached to node enter and node leave events. The
 * action is responsible for releasing the resource held
 * by a token back to the resource manager. It throws an
 * exception if the node is not resource group aware.
 *
 * @see RequestResource
 *
 */
public class ReleaseResource implements ActionHandler {

	private static final String ALLOCATED_RESOURCE = "_allocated_resource_";
	
	private static final Logger logger = Logger.getLogger(ReleaseResource.class);

	private static final long serialVersionUID = 2457819245589204128L;

	public void execute(final ExecutionContext executionContext) throws Exception {

		CustomToken token = (CustomToken)executionContext.getToken();
		ContextInstance contextInstance = token.getProcessInstance().getContextInstance();

		// When there is no transition source, the token's current node is used instead.
		Object node = executionContext.getTransitionSource();
		if (node == null)
			node = token.getNode();		
		// If we're leaving a subprocess put in the super state
		if (((Node)node).getSuperState() != null) {
			node = ((Node)node).getSuperState();
		}
		// Runs before the held-resource check, so allocation keys are cleared even when the token
		// holds no resource.
		clearResourceAllocationKey(executionContext);

		String tokenId = (String) ("_resource_" + token.getId());
		if (contextInstance.hasTransientVariable(tokenId)) {
			logger.info(token + " node (" + ((Node)node).getName() + ") releasing resource");
			// The node type is only checked when a resource is held, so a node that is not
			// resource group aware raises nothing if the token holds no resource.
			if(! (node instanceof ResourceGroupAware)) {
				throw new ActionException(token + " cannot release resource for this node: " + ((Node)node).getName());
			}
			Long resourceGroupID = ((ResourceGroupAware)node).getResourceGroupID();

			Resource resource = (Resource) contextInstance.getTransientVariable(tokenId);
			DefaultMediator.getInstance().send(
				new ReleaseResourceEvent(this, token, 
					(Node)node, resourceGroupID, resource));
			// Deleting after the send means a repeated release for this token finds no variable
			// and sends no second event.
			contextInstance.deleteTransientVariable(tokenId);
		}
		contextInstance.deleteTransientVariable("_task_assigner_" + 
				token.getId());
	}
	
	private void clearResourceAllocationKey(ExecutionContext executionContext) {
		String resourceHost = "_resource_host";
		String key = resourceHost + "_" + executionContext.getToken().getId();

		WorkflowProcess process = (WorkflowProcess)executionContext.
			getProcessInstance();
		String id = ALLOCATED_RESOURCE + executionContext.getToken().getId();
		process.lock();
		try {
			String allocated = (String) process.getContextInstance().
				getTransientVariable(id);
			if (allocated != null) {
				// Copies the transient allocation into a process variable with the same id, so it
				// outlives the transient entry deleted next.
				executionContext.setVariable(id, allocated);
				process.getContextInstance().deleteTransientVariable(id);
			}
			// Clears both the per-token key and the shared "_resource_host" key, the two variables
			// RequestResource reads when building its allocation key.
			if (executionContext.getVariable(key) != null)
				executionContext.setVariable(key, null);
			if (executionContext.getVariable(resourceHost) != null)
				executionContext.setVariable(resourceHost, null);
		} finally {
			process.unlock();
		}		
	}

}
