package com.sysavio.workflow.message;

/**
 * String payload for TCP Messages
 * 
 * 
 */
public class TCPPayload extends StringPayload implements IPayload {

	/**
	 * Constructor for the TCP payload
	 */
	public TCPPayload() {
		super();
	}

	/**
	 * @param content
	 */
	public TCPPayload(String content) {
		// Content handling is the same as StringPayload; this type only marks the payload as TCP.
		super(content);
	}

}
