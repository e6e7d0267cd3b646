package com.sysavio.workflow.message;

import java.io.Serializable;

/**
 * An interface to represent payload of a workflow message. The payload can be
 * anything from a simple string to a complex XML tree.
 * 
 * 
 */
public interface IPayload extends Serializable {

	/**
	 * Returns the content of this payload as text.
	 */
	public String getContent();
}
