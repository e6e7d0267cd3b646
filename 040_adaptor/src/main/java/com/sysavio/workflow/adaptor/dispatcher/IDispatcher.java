package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.message.IMessage;

/**
 * Interface for the Dispatcher
 * 
 */
public interface IDispatcher {

	/**
	 * Send the request to the external system
	 * 
	 * @param msg
	 * @return the response message
	 * @throws DispatcherException
	 */
	public IMessage send(IMessage msg) throws DispatcherException;
}
