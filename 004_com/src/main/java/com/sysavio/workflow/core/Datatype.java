package com.sysavio.workflow.core;

/**
 * The type of data that can be used in a process or plan.
 *
 */
public enum Datatype {
	/**
	 * INVALID has ordinal 0; reordering the constants changes every ordinal.
	 */
	INVALID,
	INT,
	STRING,
	BOOLEAN,
	DATE,
	FILE,
	DESTINATION,
	DURATION,
	URL
}
