package com.sysavio.workflow.core;

/**
 * Exposes the duration and the task duration of a node or template.
 */
public interface DurationAware {

	/**
	 * Returns duration expressed by string value.
	 */
	String getDuration();

	/**
	 * Stored as given, with no parsing. Null is accepted.
	 */
	void setDuration(String duration);

	/**
	 * Kept separately from the duration.
	 */
	String getTaskDuration();

	void setTaskDuration(String taskDuration);
}
