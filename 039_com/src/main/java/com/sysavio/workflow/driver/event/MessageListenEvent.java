package com.sysavio.workflow.driver.event;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.event.WorkflowEvent;

import java.util.Map;

/**
 * An event that indicates that a workflow process has entered a {@link MessageListenerNode} and is waiting for a 
 * message to be received on the given token in the process.
 * 
 * 
 */
public class MessageListenEvent extends WorkflowEvent {
	private static final long serialVersionUID = -319578165335239624L;

	private CustomToken token;
	private String uid;
	private Map<String, Object> parameters;

	/**
	 * Leaves token, uid and parameters null; only subclasses and same-package code can call it.
	 */
	protected MessageListenEvent() {
	}

	/**
	 * Creates a new MessageListenEvent instance.
	 * 
	 * @param source the object that is responsible to generate this event. At least, this should not be null.
	 * @param token  the token (in a workflow process) that entered a MessageListenerNode and is 
	 * 		thus waiting for a message to be received 
	 * @param uid the unique identifier for awaited message
	 * @param parameters value that can be passed to workflow process when received message matches by 'uid' one of available listeners
	 */
	public MessageListenEvent(Object source, CustomToken token, String uid, Map<String, Object> parameters) {
		// The parameters map is kept by reference, not copied, so later changes by the caller show
		// through getParameters; any argument may be null.
		super(source);
		this.token = token;
		this.uid = uid;
		this.parameters = parameters;
	}

	/**
	 * @return the token (in a workflow process) that entered a {@link MessageListenerNode} and is 
	 * 		thus waiting for a message to be received 
	 */
	public CustomToken getToken() {
		return token;
	}

	/**
	 * Gets the unique identifier of a message that is being awaited.
	 * 
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Gets the parameters to be set to workflow from recieved message (if toke identified by 'uid' has beed found)
	 * 
	 * @return the parameters
	 */
	public Map<String, Object> getParameters() {
		return parameters;
	}
}
