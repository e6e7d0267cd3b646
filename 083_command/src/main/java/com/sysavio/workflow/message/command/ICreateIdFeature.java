package com.sysavio.workflow.message.command;

/**
 * Tells whether a create id is already used by a work order.
 */
public interface ICreateIdFeature {

	/**
	 * @return true when a work order with the create id exists
	 */
	Boolean exists(String createId);
}
