package com.sysavio.workflow.adaptor.handler;

import com.sysavio.workflow.adaptor.conf.IHandlerConfiguration;

/**
 * Base implementation of the IHandler providing access to the handler's configuration.
 * 
 * 
 */
public abstract class AbstractHandler implements IHandler {

	/** Configuration object for the handler. */
	private IHandlerConfiguration	conf;

	/**
	 * Default constructor.
	 */
	protected AbstractHandler() {
	}
	
	/**
	 * Constructor which takes a configuration object to get access to the
	 * handler's configuration.
	 * 
	 * @param conf			Configuration object.
	 */
	protected AbstractHandler(IHandlerConfiguration conf) {
		this();
		this.conf = conf;
	}
	
	protected IHandlerConfiguration getConfiguration() {
		return conf;
	}
	
	protected String getConfigPath() {
		// Throws NullPointerException on a handler built with the default constructor, because
		// conf is then null.
		return conf.getDefaultConfigPath();
	}
}
