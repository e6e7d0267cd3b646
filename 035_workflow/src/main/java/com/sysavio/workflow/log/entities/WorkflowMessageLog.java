/*
 * Holds one workflow message: its UID, type, name, body, direction, time and optional resource,
 * plus the node, token and node log it belongs to. Unlike the other entries it is not a
 * ProcessLog. MessageLog wraps it for that role, and Deserializer fills it through the no-argument
 * constructor and setters.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

public  class WorkflowMessageLog {
	
	/**
	 * Stays 0 until setId is called. The field constructor also leaves node, token and nodeLog
	 * unset.
	 */
	private long id;
	private String messageUID;
	private String messageType;
	private String messageName;
	private String message;
	/**
	 * toString renders true as Incoming and false as Outgoing, and MessageLog.compare can sort by
	 * it.
	 */
	private boolean incoming;
	private Date timestamp;
	private Resource resource;
	private WorkflowNodeLog nodeLog;
	private Node node;
	private Token token;

	public WorkflowMessageLog(){}
	
	public WorkflowMessageLog(String messageUID, String messageType, String messageName, String message, boolean incoming, Date timestamp, Resource resource){
		this.messageUID = messageUID;
		this.messageType = messageType;
		this.messageName = messageName;
		this.message = message;
		this.incoming = incoming;
		this.timestamp = timestamp;
		this.resource = resource;
	}	
	
	public long getId() {
		return this.id;
	}

	public String getMessage() {
		return this.message;
	}

	public String getMessageName() {
		return this.messageName;
	}

	public String getMessageType() {
		return this.messageType;
	}

	public String getMessageUID() {
		return this.messageUID;
	}
	
	public boolean isIncoming(){
		return this.incoming;
	}
	
	public Date getTimestamp(){
		return this.timestamp;
	}
	
	public Resource getResource(){
		return this.resource;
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

	public void setMessageType(String messageType){
		this.messageType = messageType;
	}
	
	public void setIncoming(boolean incoming){
		this.incoming = incoming;
	}

	public void setTimestamp(Date timestamp){
		this.timestamp = timestamp;
	}
	
	public void setResource(Resource resource){
		this.resource = resource;
	}

	
	/**
	 * Produces one line such as "(Outgoing) UID=..., Name=...", with unset fields printed as
	 * "null". Node and token appear through their own toString inside brackets.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		if (incoming) {
			sb.append("Incoming");
		} else {
			sb.append("Outgoing");
		}
		sb.append(") ");
		sb.append("UID=" + messageUID + ", Name=" + messageName + ", Type=" + messageType + ", TimeStamp=" + timestamp + ", Message=" + message + ", Node=[" + node +"]" + ", Token=[" + token + "]");
		return sb.toString();
	}

}
