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
 * Action handler that triggers request for resource
 * once resource is allowed (assigned to requester token) token will continue it's execution
 */
public class RequestResource implements ActionHandler {

	private final static Logger logger = Logger.getLogger(RequestResource.class);
	public static final String RESOURCE_ALLOCATION_VAR = "_resource_host";
	private static final long serialVersionUID = -991843493973408120L;

	@Override
	public void execute(ExecutionContext ec) throws Exception {
	    CustomToken token = (CustomToken) ec.getToken();
		token.queue();
		
		Node node = token.getNode();
		
		if (node.getSuperState() != null) {
			node = node.getSuperState();
		}
		
		if (!(node instanceof ResourceGroupAware)) {
			throw new ActionException(token + " cannot request resource for this node: " + node.getName());
		}
		
		logger.info(token + " (" + node.getName() +") trying to acquire resource");
		Long resourceGroupID = ((ResourceGroupAware)node).getResourceGroupID();
				

		String resourceAllocationKey = getResourceAllocationKey(ec);

        //send asynchronous acquire event
		DefaultMediator.getInstance().sendAsync(new AcquireResourceEvent(this, token, resourceGroupID, resourceAllocationKey));
	}
	
	/**
	 * Get the resource allocation key to be used in resource request,
	 * the token specific variable takes precedence over the general one
	 */
	private String getResourceAllocationKey(ExecutionContext ec) {
		String var = RESOURCE_ALLOCATION_VAR + "_" + ec.getToken().getId();

		Object val = ec.getVariable(var);

		if (val == null) {
			val = ec.getVariable(RESOURCE_ALLOCATION_VAR);
		}
		
		return val != null ? val.toString() : null;
	}
}
