package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.event.AcquireResourceEvent;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * The Request Resource class represents an Action that
 * is attached to an incoming transition of a node. The
 * action is responsible for consulting the Resource
 * Manager and requesting a resource to be assigned.
 *
 */
public class RequestResource implements ActionHandler {
	
	private static final Logger logger = Logger.getLogger(RequestResource.class);
	public static final String RESOURCE_ALLOCATION_VAR = "_resource_host";
	
	private static final long serialVersionUID = -991843493973408120L;
	
	public void execute(final ExecutionContext executionContext) throws Exception{
		CustomToken token = (CustomToken)executionContext.getToken();
		// Queue for future processing
		token.queue();
		// Send request to resource manager
		Node node = token.getCurrentNode();
		// The token has already been queued when this check throws.
		if(! (node instanceof ResourceGroupAware)) {
			throw new ActionException(token + " cannot request resource for this node: " + node.getName());
		}
		logger.info(token + " (" + node.getName() + ") trying to acquire resource");
		Long resourceGroupID = ((ResourceGroupAware)node).getResourceGroupID();
		String allocationKey = getResourceAllocationKey(executionContext);
		// The allocation key may be null when no host variable is set.
		DefaultMediator.getInstance().send(
			new AcquireResourceEvent(this, token, resourceGroupID,
				allocationKey));
	}
	
	private String getResourceAllocationKey(ExecutionContext executionContext) {
		// The per-token variable wins over the shared one. For token 42, "_resource_host_42" is
		// read first and "_resource_host" only if that is null; a null result means neither is
		// set.
		Object resourceHost = executionContext.getVariable(
			RESOURCE_ALLOCATION_VAR + "_" + executionContext.getToken().getId());
		if (resourceHost == null) {
			resourceHost = executionContext.getVariable(RESOURCE_ALLOCATION_VAR);
		}
		return resourceHost != null ? resourceHost.toString() : null; 
	}
}
