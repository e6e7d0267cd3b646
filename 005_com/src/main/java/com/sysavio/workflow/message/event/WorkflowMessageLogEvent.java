/*
 * Carries a snapshot of one workflow message passing a process node to the logging service: its
 * token, node, direction, an optional resource and a creation time. Both constructors end in the
 * five-argument one, which keeps only the resource ID in a new Resource rather than holding the
 * caller's object. The timestamp is set at construction and can be replaced through setTimestamp.
 * toString joins all six fields into one bracketed line for log output.
 */
package com.sysavio.workflow.message.event;

import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * An event used to notify the logging service of an incoming or outgoing
 * workflow message.
 * 
 */
public class WorkflowMessageLogEvent extends WorkflowEvent {

  private Node node;

  private Token token;

  /**
   * Direction flag exactly as the caller passed it; the class Javadoc reads it as incoming versus
   * outgoing.
   */
  private boolean incoming;

  private Resource resource;

  private WorkflowMessage wfsMessage;

  private Date timestamp;

  public boolean isIncoming() {
    return incoming;
  }

  public Node getNode() {
    return node;
  }

  public Resource getResource() {
    return resource;
  }

  public Token getToken() {
    return token;
  }

  public WorkflowMessage getWfsMessage() {
    return wfsMessage;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public WorkflowMessageLogEvent(
      Token token,
      Node node, boolean incoming,
      WorkflowMessage wfsMessage) {

    // Delegates with a null resource, so the resource field stays null and toString prints null
    // for it.
    this(token, node, incoming, null, wfsMessage);
  }

  public WorkflowMessageLogEvent(
      Token token,
      Node node, boolean incoming,
      Resource resource,
      WorkflowMessage wfsMessage) {

    this.token = token;
    this.node = node;
    this.incoming = incoming;

    // Create a shallow snapshot of the resource, since we are only interested in
    // showing the ID of the resource in the log
    if (resource != null) {
      this.resource = new Resource(resource.getId());
    }

    this.wfsMessage = wfsMessage;
    // Stamped when the event is built, not when it is logged; setTimestamp can overwrite it
    // afterwards.
    this.timestamp = new Date();
  }

  @Override
  public String toString() {
    String result =
        new StringBuilder("[ Node: ")
            .append(node)
            .append(" | Token: ")
            .append(token)
            .append(" | Incoming: ")
            .append(incoming)
            .append(" | Resource: ")
            .append(resource)
            .append(" | Timestamp: ")
            .append(timestamp)
            .append(" | WFSMessage: ")
            .append(wfsMessage)
            .append(" ]")
            .toString();
    return result;
  }
}
