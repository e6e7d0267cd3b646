/*
 * Identifies a kind of message by its UID, display name and direction.
 */
package com.sysavio.workflow.message;

public interface IMessageUID {
	String getUID();
	String getName();
	boolean isMessageOutgoing();
}
