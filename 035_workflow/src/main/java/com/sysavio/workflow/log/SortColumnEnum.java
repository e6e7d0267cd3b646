package com.sysavio.workflow.log;

/**
 * Columns by which results can be sorted.
 */
public enum SortColumnEnum {
	/**
	 * Declaration order fixes each constant's ordinal(); name() returns the spelling shown.
	 */
	messageUID, messageName, messageType, incoming, timestamp
}
