package com.sysavio.workflow.driver.internal;

/**
 * Generates ids for workflow entities.
 *
 */
public interface IEntityIdGenerator {
	/** The constant length of a workflow id. */
	public static final int WORKFLOW_ID_LENGTH = 18;

	/** Length of the node id part of a workflow id. */
	public static final int PREDEFINED_NODE_ID_LENGTH = 3;

	// prefix to be attached to the timer based time stamp.
	// 01 is used for workflow template, 02 is for workflow instance
	public static final String WORKFLOW_ID_TEMPLATE = "01";
	/**
	 * Type codes sit between the 13-digit timestamp and the 3-digit node id: 13 + 2 + 3 = 18
	 * digits.
	 */
	public static final String WORKFLOW_ID_PROCESS = "02";

	/**
	 * Pads the id to the workflow id length
	 */
	public String tidyId(String id);

	/**
	 * Converts the id to a string padded to the workflow id length
	 */
	public String tidyId(long id);

	/**
	 * Return a string with format (timestamp+02+node id) with no duplication of a previously generated id.
	 *
	 * @return the newly generated id.
	 */
	public String newProcessId();

	/**
	 * Return a string with format (timestamp+01+node id) with no duplication of a previously generated id.
	 *
	 * @return the newly generated id.
	 */
	public String newTemplateId();

	/**
	 * IdGeneratorTimerImpl checks the length and the leading timestamp.
	 */
	Boolean isValid(String id);
}
