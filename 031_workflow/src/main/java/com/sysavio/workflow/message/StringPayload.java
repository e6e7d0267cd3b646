package com.sysavio.workflow.message;

/**
 * String payload for Workflow Messages
 * 
 * 
 */
public class StringPayload extends AbstractPayload {

	/**
	 * Null until content is given through the constructor or setContent.
	 */
	private StringBuffer stringPayload = null;

	/**
	 * Default constructor for a String Payload.
	 */
	public StringPayload() {
		super();

	}

	/**
	 * Constructor takes the string payload
	 * 
	 * @param content
	 */
	public StringPayload(String content) {
		stringPayload = new StringBuffer(content);
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return stringPayload == null ? null : stringPayload.toString();
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		// Replaces the whole buffer rather than appending to it.
		stringPayload = new StringBuffer(content);
	}

	/**
	 * Returns the content associated with this payload
	 */
	public String toString() {
		// Returns the content itself, so a logged message shows the raw text.
		return this.getContent();
	}

}
