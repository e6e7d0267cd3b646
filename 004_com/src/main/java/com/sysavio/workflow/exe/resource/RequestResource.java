/*
 * jBPM action handler that marks the token as queued and then asynchronously asks for a resource
 * from the group configured on the token's node, or on that node's enclosing superstate when it
 * has one.
 */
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

public class RequestResource implements ActionHandler {
  private static final Logger logger = Logger.getLogger(RequestResource.class);
  private static final long serialVersionUID = -991843493973408120L;


  @Override
  public void execute(ExecutionContext ec) throws Exception {
    CustomToken token = (CustomToken)ec.getToken();
    token.queue();
    
    Node node = token.getNode();
    // A node inside a superstate takes its resource group from the superstate, looking one level
    // up only.
    if(node.getSuperState() != null)
      node = node.getSuperState();
    
    // Only nodes implementing ResourceGroupAware carry a group ID; any other node fails here,
    // after the token has already been queued.
    if(!(node instanceof ResourceGroupAware)) {
      throw new ActionException(token + " cannot request resource for this node: " + node.getName());
    }
    logger.info(token + " (" + node.getName() + ") trying to acquire resource");
    
    Long resourceGroupId = ((ResourceGroupAware)node).getResourceGroupID(); 
    DefaultMediator.getInstance().sendAsync(new AcquireResourceEvent(this, token, resourceGroupId));
  }
}
