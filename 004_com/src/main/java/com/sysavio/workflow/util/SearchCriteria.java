/*
 * Holds an ordered list of search parameters plus paging values, the starting record and the
 * record count. Parameters are found by field name with a linear scan that returns the first
 * match. The copy constructor copies only the list, so both paging values start at zero.
 */
package com.sysavio.workflow.util;

import com.sysavio.workflow.driver.search.SearchParameterBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchCriteria implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int startingRecordNumber = 0;

    private int recordsCount = 0;

    private List<SearchParameterBase> searchList = new ArrayList<SearchParameterBase>();

    public SearchCriteria()
    {
        super();
    }

    public SearchCriteria(SearchCriteria c)
    {
        this();

        if (c == null)
        {
            throw new IllegalArgumentException("Search criteria cannot be null");
        }

        // Clones the list only, so both criteria share the same parameter objects, but adding or
        // removing entries on one does not change the other.
        this.searchList = (List<SearchParameterBase>) ((ArrayList<SearchParameterBase>) c.getSearchList()).clone();
    }

    public int getRecordsCount()
    {
        return recordsCount;
    }

    public void setRecordsCount(int recordsCount)
    {
        this.recordsCount = recordsCount;
    }

    public List<SearchParameterBase> getSearchList()
    {
        return searchList;
    }

    public int getStartingRecordNumber()
    {
        return startingRecordNumber;
    }

    public void setStartingRecordNumber(int startingRecordNumber)
    {
        this.startingRecordNumber = startingRecordNumber;
    }

    public void addParameter(SearchParameterBase parameter)
    {
        this.searchList.add(parameter);
    }

    public void addParameters(List<SearchParameterBase> parameters)
    {
        this.searchList.addAll(parameters);
    }

    /**
     * Removes only the first parameter with that name and returns null when none matches.
     */
    public SearchParameterBase removeParameter(String fieldName)
    {
        SearchParameterBase param = getParameter(fieldName);

        if (param == null)
        {
            return null;
        }

        searchList.remove(param);

        return param;
    }

    public SearchParameterBase getParameter(String fieldName)
    {
        for (SearchParameterBase param : searchList)
        {
            // A null fieldName argument never matches, since equals returns false for null.
            if (param.getFieldName().equals(fieldName))
            {
                return param;
            }
        }

        return null;
    }

    public <T> T getParameter(String fieldName, Class c)
    {
        for (SearchParameterBase param : searchList)
        {
            // Matches on both name and type: c must be the parameter's class or a supertype of it,
            // so a same-named parameter of another type is skipped and the scan goes on.
            if (param.getFieldName().equals(fieldName) && c.isAssignableFrom(param.getClass()))
            {
                return (T) param;
            }
        }

        return (T) null;
    }

    public int count()
    {
        return this.searchList.size();
    }
    
    @Override
    public String toString()
    {
        StringBuilder sbSearchCriteria = new StringBuilder();
        for (SearchParameterBase param : searchList) 
        {
            // Lists only parameters that have a sorting order, while paging values are always
            // appended; for example, no sorted parameters, start 20 and count 10 give " ::Starting
            // Record Number-->20 ::Records Count-->10".
            if(param.getSortingOrder()==null){
                continue;
            }
            sbSearchCriteria.append("Sorting Column Name-->"+param.getFieldName());
            sbSearchCriteria.append(" ::Sorting Order-->"+param.getSortingOrder());            
        }
        sbSearchCriteria.append(" ::Starting Record Number-->"+getStartingRecordNumber());

        sbSearchCriteria.append(" ::Records Count-->"+getRecordsCount());
        return sbSearchCriteria.toString();
    }
    
}
