package com.sysavio.workflow.driver.internal;

/**
 * Produces ids from a database sequence
 *
 */
public interface ISequenceIdGenerator {
	/**
	 * Each call consumes one sequence value, even if the id is never used.
	 */
	public long queryId();

}
