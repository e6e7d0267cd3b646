package com.sysavio.workflow.message;

/**
 * Maps message UIDs to readable names, so that a UID can be shown by name in output.
 */
public interface IMessageRegistry {
	//add a message to the registry.
	void addMessage(String uid, String name);
	
	//return the message associated with a particular UID.
	IMessageUID getMessageUID(String uid);
}
