/*
 * Enumerates exactly two sort directions: ascending and descending.
 */
package com.sysavio.workflow.util;

public enum SortingOrder {	
	
	ASCENDING, DESCENDING
}
