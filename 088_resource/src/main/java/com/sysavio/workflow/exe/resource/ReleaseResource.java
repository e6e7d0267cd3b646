/*
 * Releases the resource a token holds for a resource group aware node, or for the nearest
 * enclosing NodeGroup. execute first calls needsResource to decide whether anything is held. If
 * so, it locks the process's context instance and clears the allocation key variables that
 * RequestResource reads to build its key. It then takes the token's transient resource, sends a
 * ReleaseResourceEvent through the mediator and deletes the token's transient variables.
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
import org.jbpm.graph.exe.Token;

/**
 * Releases the resource held by the token for the resource group aware node
 * (or its enclosing {@link NodeGroup}), clearing the allocation key variables
 * and sending a {@link ReleaseResourceEvent}.
 */
public class ReleaseResource implements ActionHandler {

    /**
     * Prefix of a per-token variable, keyed by token id, that holds the allocated resource value.
     */
    private static final String ALLOCATED_RESOURCE = "_allocated_resource_";

    private static final Logger LOGGER = Logger.getLogger(ReleaseResource.class);

    private static final long serialVersionUID = 2457819245589204128L;

    @Override
    public void execute(final ExecutionContext ec) throws Exception {

        // needsResource throws ActionException for a node that is not resource group aware, so
        // such a node fails here before any lock is taken.
        if (!needsResource(ec)) {
            return;
        }

        final CustomToken token = (CustomToken) ec.getToken();
        final Node node = getResourceGroupAwareNode(ec);

        // Lock on the context instance so other threads of the same process wait
        final ContextInstance c = token.getProcessInstance().getContextInstance();
        // This is the same monitor RequestResource.getResourceAllocationKey synchronizes on, so
        // within one JVM a key lookup and this clearing cannot interleave for one process.
        synchronized (c) {

            clearResourceAllocationKey(ec);

            checkIfResourceGroupAware(token, node);
            final Long resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();

            // For token 42 the name is "_resource_42". The resource may be absent, and the event
            // is still sent with a null resource.
            final String name = "_resource_" + token.getId();
            final Resource resource = (Resource) c.getTransientVariable(name);
            if (resource != null) {
                LOGGER.info(token + " node (" + node.getName() + ") releasing resource " + resource);
            } else {
                LOGGER.info(token + " node (" + node.getName() + ") releasing resource");
            }

            // now fire the event
            DefaultMediator.getInstance().send(
                    new ReleaseResourceEvent(this, token, node, resourceGroupId, resource));

            // These removals come after send, so if send throws, both transient variables stay in
            // place.
            c.deleteTransientVariable(name);
            c.deleteTransientVariable("_task_assigner_" + token.getId());
        }
    }

    private void checkIfResourceGroupAware(final Token token, final Node node) {
        if (!(node instanceof ResourceGroupAware)) {
            throw new ActionException(token + " cannot release resource for this node: " + node.getName()
                    + ", because the node is not resource group aware.");
        }
    }

    private void clearResourceAllocationKey(final ExecutionContext ec) {

        final String defaultVariableName = RequestResource.RESOURCE_ALLOCATION_VAR;

        // token specific allocation key variable
        final String variableName = defaultVariableName + "_" + ec.getToken().getId();

        final WorkflowProcess process = (WorkflowProcess) ec.getProcessInstance();
        final String name = ALLOCATED_RESOURCE + ec.getToken().getId();

        final Node node = getResourceGroupAwareNode(ec);

        // persist the allocated resource (if there is one) and drop the transient copy
        final ContextInstance ci = process.getContextInstance();
        // For token 7 this reads "_allocated_resource_7". A transient value is copied to a
        // persistent variable of the same name, so it survives after the transient copy is
        // dropped.
        final String value = (String) ci.getTransientVariable(name);
        if (value != null) {
            ci.setVariable(name, value);
            ci.deleteTransientVariable(name);
        }

        // For token 7 this is "_resource_host_7". It is set to null rather than deleted, and only
        // when it is non-null.
        if (ci.getVariable(variableName) != null) {
            ci.setVariable(variableName, null);
        }

        // This key is shared by every token of the process, so clearing it changes what
        // RequestResource finds for all of them.
        if (ci.getVariable(defaultVariableName) != null) {
            ci.setVariable(defaultVariableName, null);
        }

        // clear the other allocation key, if there is one attached
        final String current = "_current_resource_" + node.getName()
                + ec.getToken().getId();
        // The node name and token id are joined with no separator, e.g. node "Build" and token 7
        // give "_current_resource_Build7". The node is the enclosing NodeGroup when there is one.
        if (ci.getVariable(current) != null) {
            LOGGER.debug(ec.getToken() + " deleting " + current);
            ci.setVariable(current, null);
        }

    }

    /**
     * Returns true if resource is required.
     * @param context
     * @return True if resource is required.
     */
    private boolean needsResource(final ExecutionContext context) {

        final Node node = getResourceGroupAwareNode(context);
        checkIfResourceGroupAware(context.getToken(), node);
        final Long resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();
        // With no group id, execute returns at once and clears nothing.
        if (resourceGroupId == null) {
            return false;
        }
        final IInternalResourceService service = ServiceRegistry.getDefault().lookup(
                IInternalResourceService.class);
        // Boolean.getBoolean is false when the property is unset. When it is "true", only a
        // ManualTaskNode, checked on the context's node rather than the resolved node, needs a
        // resource.
        return service.needsResource(resourceGroupId)
                && (!Boolean.getBoolean("com.sysavio.workflow.resourcemanager.consumertrace.disable") ? true
                        : context.getNode() instanceof ManualTaskNode);
    }

    private Node getResourceGroupAwareNode(final ExecutionContext context) {

        // returns the node that transitioned out
        Node node = context.getTransitionSource();

        // There is no transition source when the action does not run on a transition, so the
        // token's node is used.
        if (node == null) {
            node = context.getToken().getNode();
        }

        // now look for the resource group
        Node parent = node;
        // The instanceof test is false for null, which ends the climb at the top of the graph.
        while (parent.getSuperState() instanceof SuperState) {
            parent = parent.getSuperState();
            if (parent instanceof NodeGroup) {
                return parent;
            }
        }

        // With no NodeGroup ancestor, the node itself is used.
        return node;
    }

}
