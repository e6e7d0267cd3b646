package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;

import org.apache.log4j.Logger;

/**
 * Logging dispatcher class is a test dispatcher,
 * implementation of which logs the input message
 * passed in.
 *
 */
public class TestDispatcher extends AbstractDispatcher implements IDispatcher{
	
	/** The Constant LOGGER. */
	private static final Logger	LOGGER	= Logger.getLogger(TestDispatcher.class);

	/**
	 * Default Constructors.
	 */
	public TestDispatcher() {
		
	}
	/**
	 * Constructor. creates a object of TestDispatcher.
	 * @param conf - IDispatcherConfiguration.
	 * @param destination - IDestination.
	 */
	public TestDispatcher(IDispatcherConfiguration conf,
			IDestination destination) {
		// The configuration and destination are kept by AbstractDispatcher. send() uses neither.
		super(conf, destination);
	}
	
	/**
	 * Send.
	 *
	 * @param msg the msg
	 * @return the logging message
	 * @throws DispatcherException the dispatcher exception
	 */
	public IMessage send(IMessage msg) throws DispatcherException {		
		// Nothing is delivered. The input message itself is returned as the response.
		LOGGER.debug("Sending message: " + msg);				
		return msg;
	}

}
