/*
 * Event describing one workflow message at a node and token. It records the direction, an optional
 * resource and a timestamp taken when the event is created. All values are fixed by the
 * constructors except the timestamp, which has a setter.
 */
package com.sysavio.workflow.log.events;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class WorkflowMessageLogEvent extends WorkflowLogEvent
{
  private Node           node;
  private Token          token;
  private boolean        incoming;
  private Resource       resource;
  private WorkflowMessage wfsMessage;
  private Date           timestamp;

  public boolean isIncoming()
  {
    return incoming;
  }

  public Node getNode()
  {
    return node;
  }

  public Resource getResource()
  {
    return resource;
  }

  public Token getToken()
  {
    return token;
  }

  public WorkflowMessage getWfsMessage()
  {
    return wfsMessage;
  }

  public Date getTimestamp()
  {
    return timestamp;
  }

  public void setTimestamp( Date timestamp )
  {
    this.timestamp = timestamp;
  }

  /**
   * Delegates with a null resource, which leaves the resource field null.
   */
  public WorkflowMessageLogEvent( Token token, Node node, boolean incoming, WorkflowMessage wfsMessage )
  {
    this( token, node, incoming, null, wfsMessage );
  }

  public WorkflowMessageLogEvent( Token token, Node node, boolean incoming, Resource resource, WorkflowMessage wfsMessage )
  {
    super();
    this.token = token;
    this.node = node;
    this.incoming = incoming;
    // When a resource is given, the event keeps a new Resource built from its id alone, not the
    // caller's instance.
    if ( resource != null )
      this.resource = new Resource( resource.getId() );
    this.wfsMessage = wfsMessage;
    // The event's creation time becomes the timestamp; setTimestamp can replace it later.
    this.timestamp = new Date();
  }

  public String toString()
  {
    String str = "[ Node: " + node + " | Token: " + token + " | Incoming: " + incoming + " | Resource: " + resource + " | Timestamp: " + timestamp
        + " | WFSMessage: " + wfsMessage + " ]";

    return str;
  }

}
