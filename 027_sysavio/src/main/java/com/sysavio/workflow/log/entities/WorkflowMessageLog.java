/*
 * Holds one workflow message as a mutable record: its UID, type, name and body, whether it was
 * incoming, when it happened, and the resource, jBPM node and token it belongs to. The file
 * Deserializer builds an empty instance, fills each field through the setters from the parsed JSON
 * map, and wraps the result in a MessageLog. toString then gives a one-line summary for logging.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public class WorkflowMessageLog {
	private long id;
	private String messageUID;
	private String messageType;
	private String messageName;
	private String message;
	private boolean incoming;
	private Date timestamp;
	private Resource resource;
	private Node node;
	private Token token;
	
	public WorkflowMessageLog(){}

	/**
	 * Leaves id at 0 and node and token null, so callers that need them must call setNode and
	 * setToken afterwards.
	 */
	public WorkflowMessageLog(String messageUID, String messageType, String messageName, String message, boolean incoming, Date timestamp, Resource resource) {
		this.messageUID = messageUID;
		this.messageType = messageType;
		this.messageName = messageName;
		this.message = message;
		this.incoming = incoming;
		this.timestamp = timestamp;
		this.resource = resource;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getMessageName() {
		return messageName;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getMessageUID() {
		return messageUID;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
	public Resource getResource() {
		return resource;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	public void setMessageUID(String messageUID) {
		this.messageUID = messageUID;
	}
	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}
	public Token getToken() {
		return token;
	}
	public void setToken(Token token) {
		this.token = token;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setResource(Resource resource) {
		this.resource = resource;
	}

	
	/**
	 * Direction comes first, so incoming true gives "(Incoming) UID=...". Null fields print as the
	 * word null, and the resource is left out of the text.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		if(incoming) sb.append("Incoming");
		else sb.append("Outgoing");
		sb.append(") ");
		sb.append("UID="+messageUID+", Name="+messageName+", Type="+messageType+", TimeStamp="+timestamp+", Message="+message+", Node=["+node+"], Token=["+token+"]");    
		return sb.toString();
	}
	
	
}
