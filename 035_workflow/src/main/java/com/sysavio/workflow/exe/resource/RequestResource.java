/*
 * A jBPM action handler that asks for a resource for the executing token. If the node's resource
 * group needs one, it queues the token and sends an AcquireResourceEvent through DefaultMediator.
 * The event carries the group id and an optional allocation key read from process variables. The
 * checks use the token's current node directly, with no walk up to an enclosing group.
 */
package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.event.AcquireResourceEvent;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

public class RequestResource implements ActionHandler {
	
	private static final Logger LOGGER = Logger.getLogger(RequestResource.class);
	/**
	 * Base name of the allocation variable. It is read per token with a "_<tokenId>" suffix or
	 * process-wide without one, and ReleaseResource clears both.
	 */
	public static final String RESOURCE_ALLOCATION_VAR = "_resource_host";
	private static final long serialVersionUID = -991843493973408120L;
	
	public void execute(ExecutionContext ec) throws Exception {

		if (!needsResource(ec)) { 
			return;
		}

		CustomToken token = (CustomToken) ec.getToken();
		// The token is queued before the node check, so a node that isn't ResourceGroupAware
		// throws with the token already queued.
		token.queue();
		
		Node node = token.getCurrentNode();
		if(!(node instanceof ResourceGroupAware)) {
			throw new ActionException(token + " cannot request resource for this node: " + node.getName());
		}
		LOGGER.info(token + " (" + node.getName() + ") trying to acquire resource");
		Long resourceGroupId = ((ResourceGroupAware)node).getResourceGroupID();
		String allocationKey = getResourceAllocationKey(ec);

		DefaultMediator.getInstance().send(new AcquireResourceEvent(this, token, resourceGroupId, allocationKey));
	}
	
	/**
	 * Looks the key up in three places and returns the first found as a string, or null. For token
	 * 7 at node "build" the order is "_resource_host_7", then "_resource_host", then
	 * "_current_resource_build7", the last being the value SetResource stores.
	 */
	private String getResourceAllocationKey(ExecutionContext ec) {
		ContextInstance ci = ec.getContextInstance();
		CustomToken token = (CustomToken) ec.getToken();
		Node node = token.getCurrentNode();
		Object value = ci.getVariable(RESOURCE_ALLOCATION_VAR + "_" + token.getId());
		if (value == null) {
			value = ci.getVariable(RESOURCE_ALLOCATION_VAR);
		}
		if(value == null) {
			value = ci.getVariable("_current_resource_" + node.getName() + token.getId());
		}
		return value != null ? value.toString() : null;
	}
	
	private boolean needsResource(ExecutionContext context) {
		CustomToken token = (CustomToken) context.getToken();
		Node node = token.getCurrentNode();
		if (!(node instanceof ResourceGroupAware)) {
			return true;
		}
		Long resourceGroupId = ((ResourceGroupAware)node).getResourceGroupID();
		if (resourceGroupId == null) { 
			return false;
		}
		IInternalResourceService service = (IInternalResourceService)ServiceRegistry.getDefault().lookup(IInternalResourceService.class);
		// Same rule as ReleaseResource: when the consumertrace.disable system property is "true",
		// only a ManualTaskNode still requests a resource.
		return service.needsResource(resourceGroupId) && (!Boolean.getBoolean("com.sysavio.workflow.resourcemanager.consumertrace.disable") || context.getNode() instanceof ManualTaskNode); 
	}
	
}
