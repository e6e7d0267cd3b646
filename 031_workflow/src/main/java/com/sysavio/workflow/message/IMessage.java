package com.sysavio.workflow.message;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;

/**
 * This is a root for all messages handled by WFS. Any new communication
 * protocols introduced to the communication package should extend from this
 * interface.
 * 
 * 
 */
public interface IMessage {


	/**
	 * A key, as provided by the source identifying message uniquely. This key,
	 * when present in a request message must be returned within a response
	 * message to be identified uniquely for corresponding responses. In race
	 * conditions where more than one request exists, the key helps in
	 * uniquefying each response with it's corresponding request. This key is a
	 * mandatory field in ASYNC communications, but will not be present in SYNC
	 * requests for the most part. However, when present they follow the same
	 * rules outlined above. Implementers need to keep in mind that WorkflowMessage
	 * also has the IMessageUID field, which can be simultaneously be present
	 * with the key in the message. <p>In racing conditions, IMessageUID helps to
	 * find the action to be associated with the message, while key helps to
	 * uniquefy request/response pairs within an incoming request message.
	 * 
	 * @return IMessageKey or null
	 * 
	 */
	public IMessageKey getKey();

	
	
	/**
	 * A unique message UID identifying the message in the engine. May be
	 * returned by the engine as-is for sync responses or corresponding dotted
	 * name identifying the modified action in case of async responses. Note
	 * that the action may not always be a continuation of the incoming flow. In
	 * cases where the engine is using the message to kick off new flows of
	 * control, the design may choose to completely decouple the incoming uid
	 * from outgoing messages uids.
	 * 
	 * @return MessageUID
	 */
	public IMessageUID getMessageUID();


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
	
	
	/**
	 * Identify the source of this message
	 * @return
	 */
	public ISource getSource();

	/**
	 * WFS should always have a response, if not immediately, 
	 * then later by means of looking at this return value
	 * A null value means there is no need to report to anyone about
	 * the response on this message.
	 * @return
	 */
	public IDestination getResponseDestination();
}
