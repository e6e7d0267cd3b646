package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

/**
 * Defines the possible sort orders for Column ordering in the table.
 */
public enum SortOrder {

	/**
	 * There are only two values and no unsorted constant.
	 */
	ASCENDING,
	DESCENDING
	
};
