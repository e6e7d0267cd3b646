/*
 * Records one workflow message passing through a node. It holds the token, the node, a direction
 * flag, the message and an optional resource reference, all stamped with the time of construction.
 * The resource is kept as a new Resource that carries only the caller's id. isTrace reads the log
 * level of the token's process to decide whether tracing applies.
 */
package com.sysavio.workflow.message.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Event describing a workflow message passing through a node. Incoming and
 * outgoing messages can be distinguished by using the <code>incoming</code>
 * flag.
 */
public class WorkflowMessageLogEvent extends WorkflowEvent {

	private static final long serialVersionUID = 7124297272341516058L;

	private Node node;
	private Token token;
	private boolean incoming;
	private Resource resource;
	private WorkflowMessage wfsMessage;
	private Date timestamp;

	public WorkflowMessageLogEvent( Token token, Node node, boolean incoming, WorkflowMessage wfsMessage) {
		// Passes a null resource, so getResource returns null for events built this way.
		this( token, node, incoming, null, wfsMessage);
	}
	
	public WorkflowMessageLogEvent( Token token, Node node, boolean incoming, Resource resource, WorkflowMessage wfsMessage) {		
		this.token = token;
		this.node = node;
		this.incoming = incoming;
		// -1 marks an undefined resource id
		if( (resource != null) && (resource.getId() != -1L)) {
			// Only the id is carried over into a fresh Resource, so no other state of the caller's
			// object is kept. A null resource or an id of -1 leaves this field null.
			this.resource = new Resource( resource.getId());
		}
		this.wfsMessage = wfsMessage;
		// Set to the construction time; setTimestamp can replace it later.
		this.timestamp = new Date();
	}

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
	
	public boolean isTrace() {
		// Class.cast throws ClassCastException when the token is not a CustomToken. A null token
		// passes the cast but then fails with NullPointerException on getProcessInstance.
		WorkflowProcess process = CustomToken.class.cast( token).getProcessInstance();
		// True for any level ordered after OFF, so every level except OFF and those ordered before
		// it enables tracing.
		return ( process.getLogLevel().compareTo( LogLevel.OFF) > 0);
	}
	
	public WorkflowMessage getWfsMessage() {
		return wfsMessage;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		String str = "[ Node: " + node + " | Token: " + token + " | Incoming: " + incoming + " | Resource: " + resource + " | Timestamp: " + timestamp + " | WFSMessage: " + wfsMessage + " ]";
		return str;
	}
}
