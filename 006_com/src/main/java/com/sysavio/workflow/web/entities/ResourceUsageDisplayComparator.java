package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.util.SortingOrder;

import java.util.Comparator;

/**
 * This class is used to sort the Resource Usage entries.
 */
public class ResourceUsageDisplayComparator implements Comparator<ResourceUsageDisplay>
{
	/** the current sort type. */
	private SortingOrder sortType = SortingOrder.ASCENDING;
	/** the current sorting key. */
	private String sortKey = null;
    /** the sort key for the resource name column. */
    public static final String RESOURCE_NAME_SORT_KEY = "resourceName";
    /** the sort key for the resource id column. */
    public static final String RESOURCE_ID_SORT_KEY = "resourceId";
    /** the sort key for the work order id column. */
    public static final String WORK_ORDER_ID_SORT_KEY = "workOrderId";
    /** the sort key for the token key column. */
    public static final String TOKEN_ID_SORT_KEY = "tokenId";
    /** the sort key for the process status column. */
    public static final String PROCESS_STATUS_SORT_KEY = "processStatus";
    /** the sort key for the process admin status column. */
    public static final String PROCESS_ADMIN_STATUS_SORT_KEY = "processAdminStatus";
    /** the sort key for the progress status column. */
    public static final String PROGRESS_STATUS_SORT_KEY = "progressStatus";
    /** the sort key for the current task column. */
    public static final String CURRENT_TASK_SORT_KEY = "task";
    
    /**
     * This method returns the current sorting key.
     * @return the sortKey
     */
    public String getSortKey()
    {
        return sortKey;
    }

    /**
     * This method sets the current sorting key.
     * @param sortKey the sortKey to set
     */
    public void setSortKey(String sortKey)
    {
        this.sortKey = sortKey;
    }
    
    /**
     * This method returns the current sort type.
     * @return the sortType
     */
    public SortingOrder getSortType()
    {
        // A null sort type, whether never set or set to null, is read as ascending and stored.
        if(sortType == null)
        {
            sortType = SortingOrder.ASCENDING;
        }
        return sortType;
    }

    /**
     * This method sets the current sort type.
     * @param sortType the sortType to set
     */
    public void setSortType(SortingOrder sortType)
    {
        this.sortType = sortType;
    }
    
    /**
     * This method compares the data between two resource usage displays by the current sort key.
     * @param o1 the first resource use display
     * @param o2 the second resource use display.
     * @return < 0 if o1 < o2, > 0 if o1 > o2, 0 if o1 == o2, reversed for descending order.
     */
    @Override
    public int compare(ResourceUsageDisplay o1, ResourceUsageDisplay o2)
    {
    	int result = 0;
    	
    	// Null entries sort after all others in ascending order. Since the sign is flipped at the
    	// end, they come first when descending.
    	if(o1 == o2)
    	{
    		result = 0;
    	}
    	else if(o1 == null)
    	{
    		result = 1; //null values are treated as greater than non-null values
    	}
    	else if(o2 == null)
    	{
    		result = -1; //null values are treated as greater than non-null values
    	}
    	else if(sortKey == null)
    	{
    		// With no sort key every pair compares equal, leaving the order to the sorting
    		// algorithm.
    		result = 0;
    	}
    	else if(sortKey.equals(RESOURCE_NAME_SORT_KEY))
    	{
    		result = compareStringValues(o1.getResourceName(), o2.getResourceName());
    	}
    	else if(sortKey.equals(RESOURCE_ID_SORT_KEY))
    	{
    		result = compareStringNumericValues(o1.getResourceId(), o2.getResourceId());
    	}
    	else if(sortKey.equals(WORK_ORDER_ID_SORT_KEY))
    	{
    		result = compareStringNumericValues(o1.getWorkOrderId(), o2.getWorkOrderId());
    	}
    	else if(sortKey.equals(TOKEN_ID_SORT_KEY))
    	{
    		result = compareStringNumericValues(o1.getTokenId(), o2.getTokenId());
    	}
    	else if(sortKey.equals(PROCESS_STATUS_SORT_KEY))
    	{
    		result = compareStringValues(o1.getProcessStatus(), o2.getProcessStatus());
    	}
    	else if(sortKey.equals(PROCESS_ADMIN_STATUS_SORT_KEY))
    	{
    		result = compareStringValues(o1.getProcessAdminStatus(), o2.getProcessAdminStatus());
    	}
    	else if(sortKey.equals(PROGRESS_STATUS_SORT_KEY))
    	{
    		result = compareStringNumericValues(o1.getProgressStatus(), o2.getProgressStatus());
    	}
    	else if(sortKey.equals(CURRENT_TASK_SORT_KEY))
    	{
    		result = compareStringValues(o1.getTask(), o2.getTask());
    	}
    	else
    	{
    		// Any key not matching a column constant is taken as a work order parameter name, so a
    		// parameter named like a column key, e.g. "task", sorts by the column instead. Both
    		// displays must have a non-null parameter map to reach this branch.
    		Object param1 = o1.getWorkOrderParameters().get(sortKey);
    		Object param2 = o2.getWorkOrderParameters().get(sortKey);
    		result = compareObjects(param1, param2);
    	}
    	//if sort type is descending, reverse the result.
    	if(getSortType() == SortingOrder.DESCENDING)
    	{
    		// Reversal applies to every branch above, including the null handling.
    		result *= -1;
    	}
    	return result;
    }

	/**
	 * This method is used to compare two objects of unknown type.
	 * it attempts to cast them to comparables if possible, and if not, just compares their toString() methods.
	 * @param o1 the first object.
	 * @param o2 the second object.
	 * @return < 0 if o1 < o2, > 0 if o1 > o2, 0 if o1 == o2.
	 */
	private int compareObjects(Object o1, Object o2) 
	{
		int result = 0;	
    	
		if(o1 == o2)
    	{
    		result = 0;
    	}
    	else if(o1 == null)
    	{
    		result = 1; //null values are treated as greater than non-null values
    	}
    	else if(o2 == null)
    	{
    		result = -1; //null values are treated as greater than non-null values
    	}
		else if(o1 instanceof Comparable)
		{
			// The compareTo of o1 is called with o2. Values of types that do not compare with each
			// other are grouped by their type name. Only values that are not Comparable fall back to
			// comparing toString() text.
			@SuppressWarnings("unchecked")
			Comparable<Object> comparableObject = (Comparable)o1;
			try
			{
				result = comparableObject.compareTo(o2);
			}
			catch(ClassCastException e)
			{
				result = o1.getClass().getName().compareTo(o2.getClass().getName());
			}
		}
		else
		{
			String s1 = o1.toString();
			String s2 = o2.toString();
			result = s1.compareTo(s2);
		}
		return result;
	}

	/**
	 * This method compares the string values of two numbers,
	 * it attempts to parse the numbers out and treats values
	 * that cannot be parsed as null.
	 * @param o1 the first String value to compare.
	 * @param o2 the second String value to compare.
	 * @return < 0 if o1 < o2, > 0 if o1 > o2, 0 if o1 == o2.
	 */
	private int compareStringNumericValues(String o1, String o2) 
	{
    	int result = 0;
    	
    	if(o1 == o2)
    	{
    		result = 0;
    	}
    	else if(o1 == null)
    	{
    		result = 1; //null values are treated as greater than non-null values
    	}
    	else if(o2 == null)
    	{
    		result = -1; //null values are treated as greater than non-null values
    	}
    	else
    	{
    		// Parsing as Long orders "9" before "10", where text order would put "10" first.
    		// Surrounding spaces are trimmed. Text that will not parse becomes null and sorts
    		// after all numbers, and two such values compare equal even if their text differs.
    		Long v1 = null;
    		Long v2 = null;
    		try
    		{
    			v1 = new Long(o1.trim());
    		}
    		catch(NumberFormatException nfe)
    		{
    			v1 = null;
    		}
    		try
    		{
    			v2 = new Long(o2.trim());
    		}
    		catch(NumberFormatException nfe)
    		{
    			v2 = null;
    		}
    		
    		result = compareLongValues(v1, v2);
    	}
    	
    	return result;
	}
	
	/**
	 * This method returns the comparison between two long objects, treating nulls as greater than non-nulls.
	 * @param v1 the first long value.
	 * @param v2 the second long value.
	 * @return < 0 if v1 < v2, > 0 if v1 > v2, 0 if v1 == v2.
	 */
    private int compareLongValues(Long v1, Long v2)
    {
    	int result = 0;
    	
    	// Here == is true only for the same instance or both null. Equal values held in distinct
    	// Long objects fall through to compareTo, which returns 0.
    	if(v1 == v2)
    	{
    		result = 0;
    	}
    	else if(v1 == null)
    	{
    		result = 1; //null values are treated as greater than non-null values
    	}
    	else if(v2 == null)
    	{
    		result = -1; //null values are treated as greater than non-null values
    	}
    	else
    	{
    		result = v1.compareTo(v2);
    	}
    	
    	return result;
	}

	/**
     * This method returns the comparison between two String objects, treating nulls as greater than non-nulls.
     * @param o1 the first String value to compare.
     * @param o2 the second String value to compare.
     * @return < 0 if o1 < o2, > 0 if o1 > o2, 0 if o1 == o2.
     */
    private int compareStringValues(String o1, String o2)
    {
    	int result = 0;
    	
    	
    	if(o1 == o2)
    	{
    		result = 0;
    	}
    	else if(o1 == null)
    	{
    		result = 1; //null values are treated as greater than non-null values
    	}
    	else if(o2 == null)
    	{
    		result = -1; //null values are treated as greater than non-null values
    	}
    	else
    	{
    		// Plain String.compareTo is case-sensitive by char code, so "Zeta" sorts before
    		// "alpha".
    		result = o1.compareTo(o2);
    	}
    	
    	return result;
    }
}
