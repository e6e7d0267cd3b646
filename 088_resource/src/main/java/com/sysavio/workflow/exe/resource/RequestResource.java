package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.NodeGroup;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.resourcemanager.IInternalResourceService;
import com.sysavio.workflow.resourcemanager.event.AcquireResourceEvent;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * This action requests a resource for the resource group of the token's
 * current node, which must be resource group aware, by sending an
 * {@link AcquireResourceEvent}.
 *
 * @see NodeGroup
 */
public class RequestResource implements ActionHandler {

	private static final Logger LOGGER = Logger.getLogger(RequestResource.class);

	/**
	 * Variable name used to hold a reference to the value of an allocation
	 * key... a host name, or resource node name, etc.
	 */
    public static final String RESOURCE_ALLOCATION_VAR = "_resource_host";

	private static final long serialVersionUID = -991843493973408120L;

	@Override
	public void execute(final ExecutionContext ec) throws Exception {

		// Nothing is acquired, but a node group must still be entered when the token reaches its
		// first node.
		if (!needsResource(ec)) {
			// if we don't need the resource (tracing) we may still need to
			// enter the node
			doSuperStateNodeEnter(ec);
			return;
		}

		final CustomToken token = (CustomToken) ec.getToken();
		// The token is queued before the node is checked, so it is already queued if the check
		// below throws.
		token.queue();
		sendAcquireResourceEvent(token, ec);
	}

	/**
	 * Asks the resource manager for a resource of the group of the token's current node. The
	 * grant comes back as a ResourceAcquiredEvent.
	 */
	public void sendAcquireResourceEvent(final CustomToken token, final ExecutionContext ec) {
		final Node node = token.getCurrentNode();

		if (!(node instanceof ResourceGroupAware)) {
			throw new ActionException(token + " cannot request resource for this node: " + node.getName());
		}

		final Long resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();

		LOGGER.info(token + " (" + node.getName() + ") trying to acquire resource " + resourceGroupId);

		final String allocationKey = getResourceAllocationKey(ec);
	        // A blank key only logs a warning; the event is still sent with that key, which may be
	        // null.
	        if (StringUtils.isBlank(allocationKey)) {
		    LOGGER.warn(token + " (" + node.getName() + ") cannot get a allocationKey for resource " + resourceGroupId);
		}

		// now fire the event
		DefaultMediator.getInstance().send(new AcquireResourceEvent(this, token, resourceGroupId, allocationKey));
	}

	/**
	 * @param ec
	 *            The execution context
	 * @return Return the resource allocation key for the token, by looking for
	 *         the following:
	 *            <ol>
	 *              <li>_resource_host_&lt;token-id&gt;</li>
	 *              <li>_resource_host</li>
	 *              <li>_current_resource_&lt;node_name&gt;&lt;token-id&gt;</li>
	 *            </ol>
	 */
        private String getResourceAllocationKey(final ExecutionContext ec) {

		Object value = null;
		final ContextInstance ci = ec.getContextInstance();
		// Same monitor as ReleaseResource, so keys are never read while they are being cleared.
		synchronized (ci) { // threads for the same case must wait
			final CustomToken token = (CustomToken) ec.getToken();
			final Node node = token.getCurrentNode();
			// The first non-null value wins. For token 42 at node "Encode" the order is
			// "_resource_host_42", then "_resource_host", then "_current_resource_Encode42".
			value = ci.getVariable(RESOURCE_ALLOCATION_VAR + "_" + token.getId());
			if (value == null) {
			    value = ci.getVariable(RESOURCE_ALLOCATION_VAR);
			}

			if (value == null) {
			    value = ci.getVariable("_current_resource_" + node.getName() + token.getId());
			}
		}
		// A value of any type becomes a string. The result is null only when all three variables
		// are missing.
		return (value != null) ? value.toString() : null;
	}

	/**
	 * Returns true if resource is required.
	 *
	 * @param context
	 * @return True if resource is required.
	 */
	private boolean needsResource(final ExecutionContext context) {

		final CustomToken token = (CustomToken) context.getToken();
		final Node node = token.getCurrentNode();
		if (!(node instanceof ResourceGroupAware)) {
			return true;
		}
		final Long resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();
		if (resourceGroupId == null) {
			return false;
		}
		final IInternalResourceService service = ServiceRegistry.getDefault().lookup(
				IInternalResourceService.class);
		// Same rule as in ReleaseResource: when the consumer-trace property is "true", only a
		// manual task node needs a resource.
		return service.needsResource(resourceGroupId)
				&& (!Boolean.getBoolean("com.sysavio.workflow.resourcemanager.consumertrace.disable") ? true :
				context.getNode() instanceof ManualTaskNode);
	}

	/**
	 * Enters the current node if it is a node group and the token's node is
	 * its first node.
	 */
    private void doSuperStateNodeEnter(final ExecutionContext ec) {
		final CustomToken token = (CustomToken) ec.getToken();
		final Node node = token.getCurrentNode();

		// check if super state node group
		if (node instanceof NodeGroup) {
			// The group is entered only when the token's node is the group's first node.
			if (NodeGroup.class.cast(node).isFirstNode(token.getNode())) {
				node.enter(ec);
			}
		}
 	}
}
