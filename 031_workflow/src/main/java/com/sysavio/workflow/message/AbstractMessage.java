package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;

/**
 * Represents the contract for classes implementing IMessage interface
 * 
 * 
 */
public abstract class AbstractMessage implements IMessage {
	/**
	 * No constructor or setter checks its argument, so any field may be null.
	 */
	private IMessageKey key;
	private IMessageUID uid;
	private IMessageAttachment attachment;
	private ISource source;
	private IDestination responseDestination;
	private IPayload payload;

	/**
	 * Constructor not meant to be used directly. This constructor is meant for
	 * serialization frameworks.
	 * 
	 */
	protected AbstractMessage() {
		this((IMessageUID) null);
	}

	/**
	 * Constructor for protocol messages that carry only a payload.
	 * 
	 * @param payload
	 */
	protected AbstractMessage(IPayload payload) {
		this(payload, null);
	}

	/**
	 * Constructor for protocol messages that carry a payload and an optional
	 * attachment.
	 * 
	 * @param payload
	 * @param attachment
	 */
	protected AbstractMessage(IPayload payload, IMessageAttachment attachment) {
		this(null, null, attachment, null, null, payload);
	}

	/**
	 * Constructor for simple messages with only the UID to be set.
	 * 
	 * @param uid
	 *            (cannot be null)
	 */
	protected AbstractMessage(IMessageUID uid) {
		this(uid, null);
	}

	/**
	 * Cconbstructor for simple messages with UID and payload set.
	 * 
	 * @param uid
	 *            (cannot be null)
	 * @param payload
	 */
	protected AbstractMessage(IMessageUID uid, IPayload payload) {
		this(uid, null, payload);
	}

	/**
	 * Constructor for async messages with UID, KEY and payload set.
	 * 
	 * @param key
	 * @param uid
	 *            (cannot be null)
	 * @param payload
	 */
	protected AbstractMessage(IMessageKey key, IMessageUID uid,
			IPayload payload) {
		this(key, uid, null, payload);
	}

	/**
	 * @param uid
	 * @param attachment
	 * @param payload
	 */
	protected AbstractMessage(IMessageUID uid, IMessageAttachment attachment,
			IPayload payload) {
		// Key, source and response destination stay null, so messages built this way report
		// isAsync() false.
		this(null, uid, attachment, null, null, payload);
	}

	/**
	 * Constructor for most async messages.
	 * 
	 * @param key
	 * @param uid
	 *            (cannot be null)
	 * @param payload
	 */
	protected AbstractMessage(IMessageKey key, IMessageUID uid, ISource source,
			IPayload payload) {
		// The response destination stays null, so isAsync() is false until setResponseDestination
		// is called.
		this(key, uid, null, source, null, payload);
	}

	/**
	 * Constructor for most async messages.
	 * 
	 * @param key
	 * @param uid
	 *            (cannot be null)
	 * @param payload
	 */
	protected AbstractMessage(IMessageKey key, IMessageUID uid,
			IMessageAttachment attachment, ISource source,
			IDestination responseDestination, IPayload payload) {
		// Every other constructor delegates here, filling the fields it omits with null.
		this.key = key;
		this.uid = uid;
		this.attachment = attachment;
		this.source = source;
		this.responseDestination = responseDestination;
		this.payload = payload;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.message.IMessage#getMessageUID()
	 */
	public IMessageUID getMessageUID() {
		return this.uid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.message.IMessage#getAttachment()
	 */
	public IMessageAttachment getAttachment() {
		return this.attachment;
	}

	/**
	 * @param attachment
	 *            the attachment to add
	 */
	public void addAttachment(IMessageAttachment attachment) {
		// Replaces rather than appends: a message holds at most one attachment, just as with
		// setAttachment.
		this.attachment = attachment;
	}

	/**
	 * @return the payload
	 */
	public IPayload getPayload() {
		return payload;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.message.IMessage#getKey()
	 */
	public IMessageKey getKey() {
		return key;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.message.IMessage#getSource()
	 */
	public ISource getSource() {
		return this.source;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sysavio.workflow.message.IMessage#getResponseDestination()
	 */
	public IDestination getResponseDestination() {
		return this.responseDestination;
	}

	/**
	 * String representation of the Message. Extending classes will need to call
	 * this method from their own toString()
	 */
	public String toString() {
		// Key, source and response destination are left out; an unset uid or payload prints as
		// "null".
		StringBuilder buf = new StringBuilder();
		buf.append("Message").append(" [").append(uid).append("]");
		buf.append(", payload=").append(payload);
		if (attachment != null) {
			buf.append(", attachment=").append(attachment);
		}
		return buf.toString();
	}

	/**
	 * @param attachment
	 *            the attachment to set
	 */
	public void setAttachment(IMessageAttachment attachment) {
		this.attachment = attachment;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(IMessageKey key) {
		this.key = key;
	}

	/**
	 * @param payload
	 *            the payload to set
	 */
	public void setPayload(IPayload payload) {
		this.payload = payload;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(ISource source) {
		this.source = source;
	}

	/**
	 * @param responseDestination
	 *            the responseDestination to set
	 */
	public void setResponseDestination(IDestination responseDestination) {
		this.responseDestination = responseDestination;
	}

	/**
	 * @param uid
	 *            the uid to set
	 */
	public void setMessageUID(IMessageUID uid) {
		this.uid = uid;
	}

	/**
	 * Returns true if this message is async, meaning that it has a key AND
	 * responseDestination set.
	 * 
	 * @return true is message is async, false otherwise.
	 */
	public boolean isAsync() {
		// All three are needed: a key, whose toString() is not blank after trimming, and a
		// response destination. A blank key with a destination still gives false.
		if (key != null && key.toString().trim().length() > 0
				&& responseDestination != null)
			return true;
		else
			return false;
	}
}
