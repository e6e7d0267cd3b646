package com.sysavio.workflow.adaptor.handler;

import java.util.List;

/**
 * Defines methods that a chain of handlers should implement. This 
 * interface should be implemented by any object that can contain
 * a set of IHandler objects and execute their process() or 
 * postProcess() methods in a defined sequence.
 * 
 *
 */
public interface IHandlerChain extends IHandler {
	
	/**
	 * Adds an IHandler to the chain.
	 * 
	 * @param handler		The handler to add.	
	 */
	public void addHandler(IHandler handler);

	/**
	 * Get the list of Handlers for this chain.
	 * 
	 * @return	List<IHandler> of handlers.
	 */
	public List<IHandler> getHandlers();
	
}
