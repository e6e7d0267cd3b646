/*
 * Comparison operators for search parameters; ListParameter accepts only IN and NOTIN.
 */
package com.sysavio.workflow.driver.search;

public enum SearchOperator {
	EQUAL,
	LESSTHAN,
	GREATERTHAN,
	NOTEQUAL,
	LIKE,
	NOTIN,
	IN;
}
