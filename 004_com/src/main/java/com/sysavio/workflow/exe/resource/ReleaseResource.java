/*
 * jBPM action handler that asynchronously publishes a release-resource event for the current token
 * and its node through the shared mediator.
 */
package com.sysavio.workflow.exe.resource;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.resourcemanager.event.ReleaseResourceEvent;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;

public class ReleaseResource implements ActionHandler {
  private static final Logger logger = Logger.getLogger(ReleaseResource.class);
  private static final long serialVersionUID = 2457819245589204128L;

  @Override
  public void execute(ExecutionContext ec) throws Exception {
    Token token = ec.getToken();
    // Prefer the node the transition is leaving; when no transition source is set this is null, so
    // the token's current node stands in.
    Node node = ec.getTransitionSource();
    if(node == null)
      node = token.getNode();
    
    logger.info(token + " node (" + node.getName() + ") releasing resource");
    DefaultMediator.getInstance().sendAsync(new ReleaseResourceEvent(this, token, node));
  }
}
