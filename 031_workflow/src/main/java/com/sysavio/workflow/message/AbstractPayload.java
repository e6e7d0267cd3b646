package com.sysavio.workflow.message;

/**
 * Impelement common functionality for different message implementations
 * 
 * 
 */
public abstract class AbstractPayload implements IPayload {

	protected AbstractPayload() {
	}

	/**
	 * Keeps Object's identity-based text; StringPayload overrides it to return the content.
	 */
	public String toString() {
		return super.toString();
	}

	/**
	 * A payload that is not plain text gives its string form as its content.
	 */
	public String getContent() {
		return toString();
	}

}
