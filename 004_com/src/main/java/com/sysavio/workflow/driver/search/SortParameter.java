package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.util.SortingOrder;

/**
 * This class defines the list or sort parameters used in search. Parameters  
 * classified under this group define the sorting order of the result set. Parameter
 * included in sortParameter list affect the order of records returned from a query.    
 * 
 *
 */
public class  SortParameter extends SearchParameterBase
{
	/**Creates Sort Parameter with fieldName*/
	public SortParameter(String fieldName)
	{
		super(fieldName);
	}
	/**Creates Sort Parameter with fieldName*/
	public SortParameter(String fieldName,SortingOrder sortOrder)
	{
		super(fieldName);
		this.sortingOrder=sortOrder;
	}
	/**Creates Sort Parameter with fieldName*/
	public SortParameter(String fieldName,SortingOrder sortOrder,SearchType fieldType)
	{
		super(fieldName,fieldType,true);
		this.sortingOrder=sortOrder;
	}
	
	/**Return the predicate in the WHERE clause of query. Sort parameter 
	 * must not be included in the WHERE clause, hence we throw an 
	 * UnsupportedOperationException.
	 * @return predicate
	 * @see com.sysavio.workflow.driver.search.SearchParameterBase#getPredicate()
	 */
	@Override
	public String getPredicate() 
	{
		throw new UnsupportedOperationException("Attempt to get predicate from a SortParameter." 
							+" Sorting Column Name: "+fieldName);
	}

}
