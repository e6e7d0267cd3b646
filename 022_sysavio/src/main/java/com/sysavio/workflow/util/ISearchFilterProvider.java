package com.sysavio.workflow.util;

import com.sysavio.workflow.driver.search.SearchParameterBase;

import java.util.Collection;

public interface ISearchFilterProvider {
	/**
	 * Returns a collection of search filters.
	 */
	public Collection<SearchParameterBase> getFilters();
}
