package com.sysavio.workflow.message;

/**
 * A Message represents the super class for all Messages and communication with
 * WFS.
 * 
 * 
 */
public class MessageImpl extends AbstractMessage implements IMessage {

	/**
	 * Default constructor.
	 */
	public MessageImpl() {
		// Starts with no payload and no attachment.
		super();
	}

	/**
	 * Constructor with the payload set.
	 * 
	 * @param payload
	 */
	public MessageImpl(IPayload payload) {
		super(payload);
	}

	/**
	 * @param payload
	 * @param attachment
	 */
	public MessageImpl(IPayload payload, IMessageAttachment attachment) {
		super(payload, attachment);
	}
}
