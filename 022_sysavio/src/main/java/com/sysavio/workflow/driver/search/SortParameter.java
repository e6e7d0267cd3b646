/*
 * Holds a field name, an optional sort order and an optional field type for ordering results; it
 * adds no search condition.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.util.SortingOrder;

/**
 * A parameter used only for sorting; by definition it does not search.
 * 
 */
public class SortParameter extends SearchParameterBase
{
	public SortParameter(String fieldName)
	{
		super(fieldName);
	}

	public SortParameter(String fieldName, SortingOrder sortingOrder)
	{
		super(fieldName);

		this.sortingOrder = sortingOrder;
	}

	public SortParameter(String fieldName, SortingOrder sortingOrder, SearchType fieldType)
	{
		super(fieldName, fieldType, true);
		this.sortingOrder = sortingOrder;
	}

	/** Required override */
	@Override public String getPredicate()
	{
		// Callers must not ask it for a filter: doing so always throws and names the sort column.
		throw new UnsupportedOperationException("Attempt to get predicate from a SortParameter. Sorting Column Name: " + this.fieldName);
	}
}
