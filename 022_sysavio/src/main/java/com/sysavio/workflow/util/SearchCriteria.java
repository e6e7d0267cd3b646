/*
 * Holds an ordered list of search parameters, together with paging values and a distinct flag, so
 * a query's criteria travel as one serializable object. Parameters are looked up by exact,
 * case-sensitive field name, and the first match wins; removal goes through the same lookup. The
 * copy constructor gives a new list of the same parameter objects, so adding or removing in the
 * copy leaves the source list as it was.
 */
package com.sysavio.workflow.util;

import com.sysavio.workflow.driver.search.SearchParameterBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchCriteria implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int startingRecordNumber;
	private int recordsCount;	
	private List<SearchParameterBase> searchList;
    private boolean searchDistinct = true;

	public SearchCriteria()
	{
		startingRecordNumber = 0;
		recordsCount = 0;
		searchList = new ArrayList<>();
	}

    public SearchCriteria(SearchCriteria searchCriteria) {
        this();
        if (searchCriteria == null) {
            throw new IllegalArgumentException("Search criteria cannot be null");
        }
        // ArrayList.clone is shallow, so the copy gets its own list but shares the parameter
        // objects. The cast holds because the no-arg constructor always creates an ArrayList and
        // nothing replaces it. The paging values are not copied and stay at 0 from this().
        this.searchList = (List<SearchParameterBase>) ((ArrayList<SearchParameterBase>) searchCriteria.getSearchList()).clone();
		this.searchDistinct = searchCriteria.searchDistinct;
    }

    /**
	 * @return the recordsCount
	 */
	public int getRecordsCount()
	{
		return recordsCount;
	}

	/**
	 * @param recordsCount the recordsCount to set
	 */
	public void setRecordsCount(int recordsCount)
	{
		this.recordsCount = recordsCount;
	}

	public List<SearchParameterBase> getSearchList()
	{
		return searchList;
	}

	/**
	 * @return the startingRecordNumber
	 */
	public int getStartingRecordNumber()
	{
		return startingRecordNumber;
	}

	/**
	 * @param startingRecordNumber the startingRecordNumber to set
	 */
	public void setStartingRecordNumber(int startingRecordNumber)
	{
		this.startingRecordNumber = startingRecordNumber;
	}
	
	public void addParameter(SearchParameterBase searchParameter) {
	    searchList.add(searchParameter);
	}
	
	public void addParameters(List<SearchParameterBase> searchParameter) {
        searchList.addAll(searchParameter);
    }

	public SearchParameterBase removeParameter(String fieldName) {
	    SearchParameterBase param = getParameter(fieldName);
	    // When no parameter has that name, null is returned and the list is left unchanged.
	    if(param == null) return null;

        searchList.remove(param);
	    return param;
	}

    public SearchParameterBase getParameter(String fieldName) {
        for (SearchParameterBase param : searchList) {
            if(param.getFieldName().equals(fieldName)) {
                return param;
            }
        }
        return null;
    }

    public <T> T getParameter(String fieldName, Class<?> clazz) {

        for (SearchParameterBase param : searchList) {
            // Both the name and the runtime type must match; for example, asking for
            // ValueParameter.class skips a parameter of another subclass that has the same name.
            // The cast to T is unchecked, so a wrong T fails at the caller.
            if (param.getFieldName().equals(fieldName) && clazz.isAssignableFrom(param.getClass())) {
                return (T) param;
            }
        }
        return null;
    }

	public int count() {
	    return searchList.size();
	}

    public boolean isSearchDistinct() {
        return searchDistinct;
    }

    public void setSearchDistinct(boolean searchDistinct) {
        this.searchDistinct = searchDistinct;
    }

	@Override
	public String toString()
	{
		StringBuilder sbSearchCriteria = new StringBuilder();
		for(SearchParameterBase searchParameter : searchList)
		{
			// Only parameters with a sorting order are listed, so the text shows the sort columns
			// and paging, not the filter values.
			if(searchParameter.getSortingOrder()==null)
				continue;
			sbSearchCriteria.append("Sorting Column Name-->" + searchParameter.getFieldName());
			sbSearchCriteria.append(" ::Sorting Order-->" + searchParameter.getSortingOrder());
		}
		sbSearchCriteria.append(" ::Starting Record Number-->" + getStartingRecordNumber());
		sbSearchCriteria.append(" ::Records Count-->" + getRecordsCount());

		return sbSearchCriteria.toString();
	}

}
