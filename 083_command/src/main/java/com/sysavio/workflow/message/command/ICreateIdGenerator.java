package com.sysavio.workflow.message.command;

/**
 * Generates the create ids that identify work orders.
 */
public interface ICreateIdGenerator {

	/**
	 * @return a new, unique create id
	 */
	String newUUID();
}
