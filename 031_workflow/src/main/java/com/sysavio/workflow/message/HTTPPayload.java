package com.sysavio.workflow.message;

/**
 * String payload for HTTP Messages
 *
 */
public class HTTPPayload extends StringPayload implements IPayload{


	/**
	 * Default constructor for a HTTP Payload
	 */
	public HTTPPayload() {
		super();
	}

	/**
	 * Constructor takes the string payload
	 * 
	 * @param content
	 */
	public HTTPPayload(String content) {
		// Content handling is the same as StringPayload; this type only marks the payload as HTTP.
		super(content);
	}


}
