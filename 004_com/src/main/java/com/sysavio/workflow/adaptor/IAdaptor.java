package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;

/**
 * A component responsible for pre-processing and dispatching the incoming
 * message to the destination party.
 */
public interface IAdaptor extends IAdaptorLifecycle {
	/**
	 * Processes the message enclosed in the request and forwards it to the destination party.
	 * @param msg the request carrying the message to process and forward
	 * @return the response
	 * @throws AdaptorException
	 */
	IAdaptorResponse transmit(IAdaptorRequest msg) throws AdaptorException;

	@Override
	void init(IAdaptorConfiguration conf);
	
	/**
	 * True if this adaptor will accept the request.
	 */
	boolean canDeliver(IAdaptorRequest msg);
}
