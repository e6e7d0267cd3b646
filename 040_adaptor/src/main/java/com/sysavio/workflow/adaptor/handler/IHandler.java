package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.message.IMessage;

/**
 * IHandler interface. Represents the High level architecture
 * where the message flow starts from the Publisher and flowing
 * via IHandler to the Dispatcher.
 *
 */
public interface IHandler {
	
	/**
	 * Process. Invoked when the message is received
	 * from the IPublisher for later on dispatch by an IDispatcher.
	 *
	 * @param msg 		The IMessage to process.
	 * @return 			A processed IMessage for the IDispatcher to deliver.
	 * @throws HandlerException When an unmanageable exception occurs
	 */
	public IMessage process(IMessage msg) throws HandlerException;
	
	/**
	 * Post process. Invoked by the IDispatcher
	 * when the message is delivered in order to process a response
	 * that will be returned back to the IPublisher (if required).
	 *
	 * @param msg 		The IMessage to post process.
	 * @return 			A processed IMessage for the IPublisher to deliver.
	 * @throws HandlerException When an unmanageable exception occurs
	 */
	public IMessage postProcess(IMessage msg) throws HandlerException;
}
