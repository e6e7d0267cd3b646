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
		// Its constructors set no key, source or response destination, so isAsync() stays false
		// unless the setters are used.
		super();
	}

	/**
	 * Constructor with the UID set
	 * 
	 * @param uid
	 */
	public MessageImpl(IMessageUID uid) {
		super(uid);

	}

	/**
	 * Constructor with UID and payload set.
	 * 
	 * @param uid
	 * @param payload
	 */
	public MessageImpl(IMessageUID uid, IPayload payload) {
		super(uid, payload);
	}

	/**
	 * @param uid
	 * @param attachment
	 * @param payload
	 */
	public MessageImpl(IMessageUID uid, IMessageAttachment attachment,
			IPayload payload) {
		super(uid, attachment, payload);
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
	 * Constructor with the payload and an optional attachment set.
	 * 
	 * @param payload
	 * @param attachment
	 */
	public MessageImpl(IPayload payload, IMessageAttachment attachment) {
		super(payload, attachment);
	}
}
