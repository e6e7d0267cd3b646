package com.sysavio.workflow.message;

/**
 * This is a root for all messages handled by WFS. Any new communication
 * protocols introduced to the communication package should extend from this
 * interface.
 * 
 * 
 */
public interface IMessage {


	/**
	 * Returns an attachment.
	 * 
	 * @return IMessageAttachment
	 * 
	 */
	public IMessageAttachment getAttachment();


	/**
	 * Any message has a payload.
	 * 
	 * @return IMessagePayload
	 * 
	 */
	public IPayload getPayload();
}
