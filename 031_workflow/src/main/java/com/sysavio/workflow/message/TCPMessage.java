/*
 * Wraps a TCP payload in the common message state of the parent class and reports its protocol
 * name as TCP; its constructors only forward the uid and payload upward.
 */
package com.sysavio.workflow.message;

/**
 * Concrete TCP message handled by WFS Engine.
 * 
 * 
 */
public class TCPMessage extends AbstractMessage implements
		IProtocolDependentMessage {

	private static final String PROTOCOL_NAME = "TCP";

	public TCPMessage() {
		super();
	}

	public TCPMessage(IMessageUID uid) {
		super(uid);

	}

	public TCPMessage(IMessageUID uid, IPayload payload) {
		super(uid, payload);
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

}
