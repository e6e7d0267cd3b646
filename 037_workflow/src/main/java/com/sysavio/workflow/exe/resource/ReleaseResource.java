/*
 * Releases the resource held by a token when the workflow leaves a resource-group-aware node.
 * execute first asks needsResource whether the node's group uses resources. It then clears the
 * token's allocation and host variables and publishes a ReleaseResourceEvent through the mediator
 * with the group id and any stored resource. Finally it drops the token's transient resource and
 * task-assigner variables. Each step that needs the node resolves it through
 * getResourceGroupAwareNode, so they all act on the same group node.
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

public class ReleaseResource implements ActionHandler {
  /**
   * Prefix of the per-token variable holding the allocation key; the token id is appended.
   */
  private static final String ALLOCATED_RESOURCE = "_allocated_resource_";
  private static final Logger LOGGER = Logger.getLogger(ReleaseResource.class);
  private static final long serialVersionUID = 2457819245589204128L;

  /**
   * Execute the action handler.
   * 
   * @param context
   *          the execution context
   */
  public void execute(ExecutionContext context) throws Exception {
    // Returns quietly when the group id is null or no resource is needed, but a node that is not
    // resource-group aware throws, because needsResource checks that first.
    if (!needsResource(context)) {
      return;
    }
    CustomToken token = (CustomToken) context.getToken();
    Node node = getResourceGroupAwareNode(context);
    // Runs before the event is sent, so the token's host and current-resource variables are
    // already null when listeners see the release.
    clearResourceAllocationKey(context);
    String resourceVarName = "_resource_" + token.getId();
    ContextInstance contextInstance = token.getProcessInstance().getContextInstance();
    checkIfResourceGroupAware(token, node);
    Long resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();
    // May be null when no resource was stored for this token; the event is still sent, carrying a
    // null resource.
    Resource aResource = (Resource) contextInstance.getTransientVariable(resourceVarName);

    if (aResource != null) {
      LOGGER.info(token + " node (" + node.getName() + ") releasing resource " + aResource);
    } else {
      LOGGER.info(token + " node (" + node.getName() + ") releasing resource");
    }
    DefaultMediator.getInstance().send(
        new ReleaseResourceEvent(this, token, node, resourceGroupId, aResource));
    // start clean after release the resource
    contextInstance.deleteTransientVariable(resourceVarName);
    contextInstance.deleteTransientVariable("_task_assigner_" + token.getId());
  }

  private void checkIfResourceGroupAware(Token token, Node node) {
    if (!(node instanceof ResourceGroupAware)) {
      throw new ActionException(token + " cannot release resource for this node: "
          + node.getName() + ", because the node is not resource group aware.");
    }
  }

  /**
   * Clears any previously assigned resource allocataion key.
   * 
   * @param context
   */
  private void clearResourceAllocationKey(ExecutionContext context) {
    String resourceHostBase = "_resource_host";
    String resourceHostName = resourceHostBase + "_" + context.getToken().getId();
    WorkflowProcess process = (WorkflowProcess) context.getProcessInstance();
    String resourceVarName = ALLOCATED_RESOURCE + context.getToken().getId();
    Node node = getResourceGroupAwareNode(context);
    ContextInstance contextInstance = process.getContextInstance();

    // Held while reading and rewriting the variables below, so they change as one step on this
    // shared context instance.
    synchronized (contextInstance) {
      String oldResourceKey = (String) contextInstance.getTransientVariable(resourceVarName);
      if (oldResourceKey != null) {
        // The transient key is copied into a persistent variable of the same name before the
        // transient copy is deleted, so the last allocation key is kept.
        contextInstance.setVariable(resourceVarName, oldResourceKey);
        contextInstance.deleteTransientVariable(resourceVarName);
      }
      // get rid of "_resource_host_<tokenId>"
      if (contextInstance.getVariable(resourceHostName) != null) {
        contextInstance.setVariable(resourceHostName, null);
      }
      // get rid of "_resource_host"
      if (contextInstance.getVariable(resourceHostBase) != null) {
        contextInstance.setVariable(resourceHostBase, null);
      }
      // get rid of "_current_resource_<node><tokenId>"
      String resourceCurrentName = "_current_resource_" + node.getName() + context.getToken().getId();
      if (contextInstance.getVariable(resourceCurrentName) != null) {
        LOGGER.debug(context.getToken() + " deleting " + resourceCurrentName);
        contextInstance.setVariable(resourceCurrentName, null);
      }
    }
  }
  
  private boolean needsResource(ExecutionContext context) {
    Node node = getResourceGroupAwareNode(context);
    checkIfResourceGroupAware(context.getToken(), node);
    Long resourceGroupId = ((ResourceGroupAware) node).getResourceGroupID();
    if (resourceGroupId == null) {
      return false;
    }
    IInternalResourceService service = (IInternalResourceService) ServiceRegistry.getDefault().lookup(
       IInternalResourceService.class);
    // True only when the service says the group needs a resource and either the
    // consumertrace.disable system property is not "true" or the current node is a ManualTaskNode.
    // This tests context.getNode(), not the resolved group node.
    return service.needsResource(resourceGroupId) && 
        (!Boolean.getBoolean("com.sysavio.workflow.resourcemanager.consumertrace.disable") ||
        context.getNode() instanceof ManualTaskNode);
  }
  
  private Node getResourceGroupAwareNode(ExecutionContext context){
    // Prefers the node the transition left, falling back to the token's node when there is no
    // transition source.
    Node node = context.getTransitionSource();
    if (node == null) {
      node = context.getToken().getNode();
    }
    Node tmp = node;
    // Walks up the enclosing super states and stops at the first NodeGroup, so a node in super
    // state S inside group G resolves to G. If no ancestor is a NodeGroup, the starting node is
    // returned.
    while (tmp.getSuperState() instanceof SuperState){
      tmp = (Node)tmp.getSuperState();
      if (tmp instanceof NodeGroup){
        node = tmp;
        break;
      }
    }
    return node;
  }
}
