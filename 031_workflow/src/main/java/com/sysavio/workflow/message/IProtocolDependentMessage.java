package com.sysavio.workflow.message;

/**
 * A message bound to one transport protocol.
 * 
 */
public interface IProtocolDependentMessage extends IMessage {

	/**
	 * Returns the name of the protocol, such as "HTTP" or "TCP".
	 */
	public String getProtocolName();
}
