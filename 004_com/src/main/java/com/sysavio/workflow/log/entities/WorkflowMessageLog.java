/*
 * Mutable record of one workflow message, sent or received. It holds the message identifier, type,
 * optional name, body, direction, timestamp and associated resource. Links to a node log, a graph
 * node and a token are not set by either constructor and are attached afterwards through setters.
 * The text form shows direction and message fields but leaves out the resource and node log.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class WorkflowMessageLog
{
  private static final long serialVersionUID = 1L;

  /**
   * No constructor or setter here assigns id, so within this code it keeps the default 0.
   */
  private long id;

  private String           messageUID;
  private String           messageType;
  private String           messageName;
  private String           message;
  private boolean          incoming;
  private Date             timestamp;
  private Resource         resource;
  /**
   * The nodeLog, node and token stay null until their setters are called.
   */
  private WorkflowNodeLog  nodeLog;

  private Node node;
  private Token token;
  
  public WorkflowMessageLog()
  {
  }

  /**
   * Delegates with a null messageName, so a message built this way prints "Name=null".
   */
  public WorkflowMessageLog( String messageUID, String messageType, String message, boolean incoming, Date timestamp, Resource resource )
  {
    this(messageUID, messageType, null, message, incoming, timestamp, resource );
  }

  public WorkflowMessageLog( String messageUID, String messageType, String messageName, String message, boolean incoming, Date timestamp,
      Resource resource )
  {
    super();
    this.messageUID = messageUID;
    this.messageType = messageType;
    this.messageName = messageName;
    this.message = message;
    this.incoming = incoming;
    this.timestamp = timestamp;
    this.resource = resource;
  }

  public long getId()
  {
    return id;
  }

  public String getMessage()
  {
    return message;
  }

  public String getMessageName()
  {
    return messageName;
  }

  public String getMessageType()
  {
    return messageType;
  }

  public String getMessageUID()
  {
    return messageUID;
  }

  public boolean isIncoming()
  {
    return incoming;
  }

  public Date getTimestamp()
  {
    return timestamp;
  }

  public Resource getResource()
  {
    return resource;
  }

  public void setIncoming( boolean incoming )
  {
    this.incoming = incoming;
  }

  public void setMessage( String message )
  {
    this.message = message;
  }

  public void setMessageName( String messageName )
  {
    this.messageName = messageName;
  }

  public void setMessageType( String messageType )
  {
    this.messageType = messageType;
  }

  public void setMessageUID( String messageUID )
  {
    this.messageUID = messageUID;
  }

  public void setTimestamp( Date timestamp )
  {
    this.timestamp = timestamp;
  }

  public void setResource( Resource resource )
  {
    this.resource = resource;
  }

  public WorkflowNodeLog getNodeLog()
  {
    return nodeLog;
  }

  public void setNodeLog( WorkflowNodeLog nodeLog )
  {
    this.nodeLog = nodeLog;
  }

  public Node getNode()
  {
    return node;
  }

  public void setNode( Node node )
  {
    this.node = node;
  }

  public Token getToken()
  {
    return token;
  }

  public void setToken( Token token )
  {
    this.token = token;
  }

  /**
   * Prefixes the text with the direction, then appends the message fields. For example, an
   * outgoing message with no name or node renders as "(Outgoing) UID=…, Name=null, Type=…,
   * TimeStamp=…, Message=…, Node=[null], Token=[…]".
   */
  public String toString()
  {

    StringBuffer sb = new StringBuffer();

    sb.append( "(" );

    if ( incoming )
    {
      sb.append( "Incoming" );
    }
    else
    {
      sb.append( "Outgoing" );
    }

    sb.append( ") " );
    // The inner StringBuilder is fully built and then appended to the outer buffer. Null fields
    // print as "null" rather than failing, and node and token use their own toString inside
    // brackets.
    sb.append( new StringBuilder().append( "UID=" ).append( messageUID ).append( ", Name=" ).append( messageName ).append( ", Type=" ).append(
                    messageType ).append( ", TimeStamp=" ).append( timestamp ).append( ", Message=" ).append( message )
                    .append( ", Node=[" ).append( node ).append( "]" )
                    .append( ", Token=[" ).append( token ).append( "]" ).toString() );
    
    return sb.toString();
  }
  
}
