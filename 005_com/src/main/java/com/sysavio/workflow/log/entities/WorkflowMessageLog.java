package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.Date;

import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.Token;

/**
 * Not a ProcessLog subclass. Node log, node and token are set only through setters, never by the
 * constructors.
 */
public class WorkflowMessageLog {
	/**
	 * version UID for object serialization
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * log ID
	 */
	private long id;
	
	/**
	 * message UID
	 */
	private String messageUID;

	/**
	 * message type
	 */
	private String messageType;

	/**
	 * message name
	 */
	private String messageName;

	/**
	 * message
	 */
	private String message;
	
	/**
	 * true is incoming, false is outgoing
	 */
	private boolean incoming;
	
	/**
	 * timestamp
	 */
	private Date timestamp;
	
	/**
	 * resource
	 */
	private Resource resource;
	
	/**
	 * node log
	 */
	private WorkflowNodeLog nodeLog;

	/**
	 * node
	 */
	private Node node;

	/**
	 * token
	 */
	private Token token;
	
	/**
	 * Default constructor
	 */
	public WorkflowMessageLog()
	{}
	
	/**
	 * Constructor to use for setting log specific attributes
	 * 
	 * @param message
	 * 				the message
	 * @param messageType
	 * 				type of the message
	 * @param messageUID
	 * 				the UID for the message
	 * @param isIncoming
	 * 				true of the message is incoming (receiving), false otherwise
	 * @param timestamp
	 * 				the time stamp
	 * @param resource
	 * 				the resource
	 */
	public WorkflowMessageLog(String messageUID, String messageType, String message, boolean isIncoming, Date timestamp, Resource resource) {
		// Delegates with a null messageName, so toString prints "Name=null" for messages built
		// this way.
		this(messageUID, messageType, null, message, isIncoming, timestamp, resource);
	}
	
	/**
	 * Constructor to use for setting log specific attributes
	 * 
	 * @param message
	 * 				the message
	 * @param messageType
	 * 				type of the message
	 * @param messageUID
	 * 				the UID for the message
	 * @param messageName
	 * 				the name of the message
	 * @param isIncoming
	 * 				true of the message is incoming (receiving), false otherwise
	 * @param timestamp
	 * 				the time stamp
	 * @param resource
	 * 				the resource
	 */
	public WorkflowMessageLog(String messageUID, String messageType, String messageName, String message, boolean isIncoming, Date timestamp, Resource resource) {

		// id, nodeLog, node and token are left unset here. id stays 0 until persistence assigns
		// one.
		this.messageUID = messageUID;
		this.messageType = messageType;
		this.messageName = messageName;
		this.message = message;
		this.incoming = isIncoming;
		this.timestamp = timestamp;
		this.resource = resource;
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		// id has no setter. The DAO store methods treat 0 as not yet stored and create, and any
		// value above 0 as stored and update.
		return id;
	}
	
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * @return the messageName
	 */
	public String getMessageName() {
		return messageName;
	}

	/**
	 * @return the messageType
	 */
	public String getMessageType() {
		return messageType;
	}

	/**
	 * @return the messageUID
	 */
	public String getMessageUID() {
		return messageUID;
	}

	/**
	 * @return the isIncoming
	 */
	public boolean isIncoming() {
		return incoming;
	}

	/**
	 * @return the time stamp
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the resource
	 */
	public Resource getResource() {
		return resource;
	}

	/**
	 * @param isIncoming the isIncoming to set
	 */
	public void setIncoming(boolean isIncoming) {
		this.incoming = isIncoming;
	}
	
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * @param messageName the messageName to set
	 */
	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}
	
	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	/**
	 * @param messageUID the messageUID to set
	 */
	public void setMessageUID(String messageUID) {
		this.messageUID = messageUID;
	}
	
	/**
	 * @param timestamp the time stamp to set
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param resource the resource to set
	 */
	public void setResource(Resource resource) {
		this.resource = resource;
	}	
	
	/**
	 * @return the nodeLog
	 */
	public WorkflowNodeLog getNodeLog() {
		return nodeLog;
	}

	/**
	 * @param nodeLog the nodeLog to set
	 */
	public void setNodeLog(WorkflowNodeLog nodeLog) {
		this.nodeLog = nodeLog;
	}

	/**
	 * @return the node
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * @param node the node to set
	 */
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * @return the token
	 */
	public Token getToken() {
		return token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(Token token) {
		this.token = token;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		
		// Every field may be null, since append prints "null". Example output: "(Outgoing) UID=a1,
		// Name=null, Type=t, TimeStamp=..., Message=m, Node=[...], Token=[...]".
		StringBuffer sb = new StringBuffer();
		
		sb.append("(");
		// The prefix records direction: true prints "Incoming" and false prints "Outgoing".
		if (incoming) 
		{
			sb.append("Incoming");
		}
		else 
		{
			sb.append("Outgoing");
		}
		
		sb.append(") ");
		
		sb.append(new StringBuilder("UID=").append(messageUID)
				.append(", Name=").append(messageName)
				.append(", Type=").append(messageType)
				.append(", TimeStamp=").append(timestamp)
				.append(", Message=").append(message)
				.append(", Node=[").append(node).append("]")
				.append(", Token=[").append(token).append("]").toString());
		
		return sb.toString();
	}
	
}
