/*
 * Carries an HTTP request or response through the engine, adding an HTTP method to the key, uid,
 * attachment and payload that the parent class holds, and reports its protocol as HTTP. Each
 * constructor forwards its arguments upward, and only the four-argument one sets the method, which
 * otherwise stays null until setMethod is called.
 */
package com.sysavio.workflow.message;

/**
 * Concrete HTTP message handled by WFS Engine.
 * 
 * 
 */
public class HTTPMessage extends AbstractMessage implements
		IProtocolDependentMessage {

	private static final String PROTOCOL_NAME = "HTTP";

	private HTTPMethod method;

	public HTTPMessage() {
		super();
	}

	public HTTPMessage(IMessageUID uid) {
		super(uid);

	}

	public HTTPMessage(IMessageUID uid, HTTPPayload payload) {
		super(uid, payload);
	}

	public HTTPMessage(IMessageKey key, IMessageUID uid, HTTPPayload payload) {
		super(key, uid, payload);
	}

	public HTTPMessage(IMessageUID uid, HTTPAttachment attachment,
			HTTPPayload payload) {
		super(uid, attachment, payload);
	}

	public HTTPMessage(IMessageUID uid, HTTPAttachment attachment,
			HTTPPayload payload, HTTPMethod method) {
		super(uid, attachment, payload);
		this.method = method;
	}

	/**
	 * Only HTTP attachments (or null) are accepted.
	 */
	public void addAttachment(IMessageAttachment attachment) {
		// Null passes through and clears the attachment, while any non-HTTP attachment throws an
		// unchecked exception before the parent stores it.
		if (attachment != null && !(attachment instanceof HTTPAttachment))
			throw new RuntimeException("Only HTTP attachments are supported");
		super.addAttachment(attachment);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sysavio.workflow.message.IProtocolDependentMessage#getProtocolName
	 * ()
	 */
	public String getProtocolName() {
		return PROTOCOL_NAME;
	}

	public HTTPMethod getMethod() {
		return method;
	}

	public void setMethod(HTTPMethod method) {
		this.method = method;
	}

}
