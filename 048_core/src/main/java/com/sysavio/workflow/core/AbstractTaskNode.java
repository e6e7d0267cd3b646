/*
 * Base jBPM task node that keeps an optional resource group and checks the token's status on the
 * way in and out. enter() requires a RUNNING CustomToken, fires node-enter, acquires the token,
 * stamps the entry time, clears any transition left in the context and then calls execute().
 * leave() requires a BUSY token, fires node-leave, logs the time since that stamp, releases the
 * token and takes the given transition. The default leaving transition comes from Transitions when
 * it supplies one, else from jBPM's own lookup.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.exe.Transitions;

import java.util.Date;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.log.NodeLog;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public abstract class AbstractTaskNode extends TaskNode implements ResourceGroupAware {
  /**
   * -1 stands for "no group"; the setter turns null into -1 and the getter turns -1 back into
   * null, so the field itself never holds null.
   */
  private Long resourceGroupID = DEFAULT_RESOURCE_GROUP_ID;
  private static final Long DEFAULT_RESOURCE_GROUP_ID = -1L;
  private static final Logger LOGGER = Logger.getLogger(AbstractTaskNode.class);
  private static final long serialVersionUID = 36501193930537732L;

  public AbstractTaskNode() {
  }

  public AbstractTaskNode(String name) {
    super(name);
  }

  @Override
  public Long getResourceGroupID() {
    // An explicit -1 passed to the setter also reads back as null, because it equals the sentinel.
    if (resourceGroupID.equals(DEFAULT_RESOURCE_GROUP_ID)) {
      return null;
    }
    return resourceGroupID;
  }

  @Override
  public void setResourceGroupID(Long resourceGroupID) {
    this.resourceGroupID = (resourceGroupID == null) ? DEFAULT_RESOURCE_GROUP_ID : resourceGroupID;
  }

  @Override
  public Transition getDefaultLeavingTransition() {
    Transition t = Transitions.createDefaultLeavingTransition(this);
    return t != null ? t : super.getDefaultLeavingTransition();
  }

  @Override
  public void enter(ExecutionContext executionContext) {
    // The cast assumes every token in this engine is a CustomToken; any other token type throws
    // ClassCastException here.
    CustomToken token = (CustomToken) executionContext.getToken();
    // The node is set before the status check, so the token points at this node even when entry is
    // refused.
    token.setNode(this);
    if (token.getStatus() != ProcessStatus.RUNNING) {
      throw new InvalidProcessStateException(token.toString());
    }
    LOGGER.info("[Process] " + token + " (" + name + ")");
    fireEvent("node-enter", executionContext);
    token.acquire();
    token.setNodeEnter(new Date());
    // Clearing the transition and its source stops execute() from seeing the arrival transition as
    // a chosen exit.
    executionContext.setTransition(null);
    executionContext.setTransitionSource(null);
    execute(executionContext);
  }

  public void leave(ExecutionContext executionContext, Transition transition) {
    CustomToken token = (CustomToken) executionContext.getToken();
    if (token.getStatus() != ProcessStatus.BUSY) {
      throw new InvalidProcessStateException(token.toString());
    }
    LOGGER.info("[Process] " + token + " (" + name + ")");
    token.setNode(this);
    executionContext.setTransition(transition);
    fireEvent("node-leave", executionContext);
    // The log spans from the entry stamp to now; getEnter uses the current time when no stamp
    // exists, giving a zero-length entry.
    token.addLog(new NodeLog(this, getEnter(token), new Date()));
    executionContext.setTransitionSource(this);
    token.release();
    transition.take(executionContext);
  }

  private Date getEnter(CustomToken token) {
    return token.getNodeEnter() != null ? token.getNodeEnter() : new Date();
  }

  @Override
  public void read(Element nodeElement, JpdlXmlReader jpdlXmlReader) {
    // The node's single action is read from the XML before jBPM reads the rest of the node
    // element.
    this.action = jpdlXmlReader.readSingleAction(nodeElement);
    super.read(nodeElement, jpdlXmlReader);
  }
}
