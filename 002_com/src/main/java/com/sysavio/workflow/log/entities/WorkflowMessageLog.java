/*
 * Holds one workflow message, incoming or outgoing, with its identifiers, body, timestamp and
 * optional resource, plus the node, token and node log it belongs to. It is a plain bean, not a
 * ProcessLog. Deserializer fills it through the setters and then wraps it in a MessageLog. The
 * node and token it receives there are lightweight objects built from stored ids or names, not
 * live engine objects.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * The Message Log class is an embedded version of the message object. It provides message related info.
*/
public class WorkflowMessageLog {
	/**
	 * Stays 0 until setId is called. Deserializer passes the stored id when the record has one.
	 */
	private long id;
	private String messageUID;
	private String messageType;
	private String messageName;
	private String message;
	private boolean incoming;
	private Date timestamp;
	/**
	 * Null when the message has no resource; Deserializer leaves it null for a missing or empty
	 * resourceId.
	 */
	private Resource resource;

	private WorkflowNodeLog nodeLog;

	private Node node;
	private Token token;

	//default no args constructor
	public WorkflowMessageLog() {
	}

	//constructor derived from attributes of message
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

	public WorkflowNodeLog getNodeLog() {
		return nodeLog;
	}
	public void setNodeLog(WorkflowNodeLog nodeLog) {
		this.nodeLog = nodeLog;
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
	   A toString version for logging features, not the JSON representation
	*/
	public String toString() {
		// Prints the direction first, then the message fields, then the node and token through
		// their own toString. Fields that are not set print as "null". Neither the resource nor
		// the node log is printed.
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		if (incoming) {
			sb.append("Incoming");
		} else {
			sb.append("Outgoing");
		}
		sb.append(") ");
		sb.append("UID=" + messageUID + ", Name=" + messageName + ", Type=" + messageType + ", TimeStamp=" + timestamp + ", Message=" + message);
		sb.append(", Node=[" + node + "]");
		sb.append(", Token=[" + token + "]");
		return sb.toString();
	}
}
