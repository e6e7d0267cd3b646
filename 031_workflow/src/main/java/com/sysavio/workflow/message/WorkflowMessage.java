package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.ISource;

/**
 * This is the preferred starting point for WFS messages exchanged between
 * applications.
 * 
 * 
 */
public class WorkflowMessage extends AbstractMessage {
	
	public enum MessageType {
		control, ack, nack, notification, error
	};

	private MessageType type;

	/**
	 * Default constructor.
	 */
	public WorkflowMessage() {
		// The default chain gives a null uid, type control and a new empty WorkflowPayload.
		this(null);
	}

	/**
	 * Constructor with the UID set
	 * 
	 * @param uid
	 */
	public WorkflowMessage(IMessageUID uid) {
		this(uid, MessageType.control);
	}

	/**
	 * @param uid
	 * @param type
	 */
	public WorkflowMessage(IMessageUID uid, MessageType type) {
		this(uid, type, new WorkflowPayload());
	}

	/**
	 * @param key
	 * @param uid
	 * @param type
	 */
	public WorkflowMessage(IMessageKey key, IMessageUID uid, MessageType type) {
		// The payload stays null, so getValue returns null and putValue needs setPayload first.
		this(key, uid, type, null);
	}

	/**
	 * @param uid
	 * @param payload
	 */
	public WorkflowMessage(IMessageUID uid, WorkflowPayload payload) {
		this(uid, MessageType.control, payload);
	}

	/**
	 * @param key
	 * @param uid
	 * @param payload
	 */
	public WorkflowMessage(IMessageKey key, IMessageUID uid,
			WorkflowPayload payload) {
		this(key, uid, MessageType.control, payload);
	}

	/**
	 * @param uid
	 * @param type
	 * @param payload
	 */
	public WorkflowMessage(IMessageUID uid, MessageType type,
			WorkflowPayload payload) {
		super(uid, payload);
		this.type = type;
	}

	/**
	 * @param key
	 * @param uid
	 * @param type
	 * @param payload
	 */
	public WorkflowMessage(IMessageKey key, IMessageUID uid,
			MessageType type, WorkflowPayload payload) {
		// The cast selects the ISource constructor. The type is set after this() returns because
		// that constructor cannot take it.
		this(key, uid, (ISource) null, payload);
		this.type = type;
	}

	/**
	 * @param uid
	 * @param attachment
	 * @param payload
	 */
	public WorkflowMessage(IMessageUID uid, IMessageAttachment attachment,
			WorkflowPayload payload) {
		// The type is not set here and stays null.
		super(uid, attachment, payload);
	}

	/**
	 * @param key
	 * @param uid
	 * @param source
	 * @param payload
	 */
	public WorkflowMessage(IMessageKey key, IMessageUID uid, ISource source,
			WorkflowPayload payload) {
		super(key, uid, source, payload);
	}

	/**
	 * @param key
	 * @param uid
	 * @param attachment
	 * @param source
	 * @param payload
	 */
	public WorkflowMessage(IMessageKey key, IMessageUID uid,
			IMessageAttachment attachment, ISource source,
			WorkflowPayload payload) {
		super(key, uid, attachment, source, null, payload);
	}

	/**
	 * @return the type
	 */
	public MessageType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(MessageType type) {
		this.type = type;
	}
	
	public String getValue(String name) {
		// The payload must be a WorkflowPayload; any other type set through setPayload makes this
		// cast throw, here and in putValue.
		WorkflowPayload payload = (WorkflowPayload)getPayload();
		return payload == null ? null : payload.getValue(name);
	}
	
	public void putValue(String name, String value) {
		WorkflowPayload payload = (WorkflowPayload)getPayload();		
		payload.putValue(name, value);
	}

	

}
