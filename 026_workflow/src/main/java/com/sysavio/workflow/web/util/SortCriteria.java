package com.sysavio.workflow.web.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the Comparator interface to facilitate sorting of a collection of java objects based on
 * properties of those objects.  The comparator uses java Reflection to perform the object comparisons (thus the object
 * properties will need to be public methods)
 */
public class SortCriteria implements Comparator<Object>
{
	private static Log n2bbLog = LogFactory.getLog("n2bbLog");
	/**
	 * Order values for the order setters. Only DESCENDING (2) reverses a result; any other value
	 * sorts ascending.
	 */
	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;
	
	private String primaryMethodCriteria;
	private String primaryMethodReturnType;
	private int primaryOrderCriteria = ASCENDING;

	private String secondaryMethodCriteria;
	private String secondaryMethodReturnType;
	private int secondaryOrderCriteria = ASCENDING;

	public void setPrimaryMethodCriteria(String primaryMethodCriteria)
	{
		this.primaryMethodCriteria = primaryMethodCriteria;
	}

	public void setPrimaryMethodReturnType(String primaryMethodReturnType)
	{
		this.primaryMethodReturnType = primaryMethodReturnType;
	}

	public void setPrimaryOrderCriteria(int primaryOrderCriteria)
	{
		this.primaryOrderCriteria = primaryOrderCriteria;
	}

	public void setSecondaryMethodCriteria(String secondaryMethodCriteria)
	{
		this.secondaryMethodCriteria = secondaryMethodCriteria;
	}

	public void setSecondaryMethodReturnType(String secondaryMethodReturnType)
	{
		this.secondaryMethodReturnType = secondaryMethodReturnType;
	}

	public void setSecondaryOrderCriteria(int secondaryOrderCriteria)
	{
		this.secondaryOrderCriteria = secondaryOrderCriteria;
	}	

	@Override
	public int compare(Object obj1, Object obj2)
	{
		int returnValue = compareObjects(obj1,obj2,1);
		// The secondary getter only breaks a tie on the primary one, and only when its name has
		// been set.
		if(returnValue == 0 && secondaryMethodCriteria != null)
		{
			returnValue = compareObjects(obj1, obj2, 2);
		}
		return returnValue;
	}
	
	private int compareObjects(Object obj1, Object obj2, int which)
	{
		int returnValue = 0;
		try
		{
			// Both values are lowercased before collating with US rules, so "Apple" and "apple"
			// compare equal.
			Collator collator = Collator.getInstance(Locale.US);
			String methodName = "";
			String returnType = "";
			int orderCriteria = ASCENDING;  //default is ascending
			if( which == 1)
			{
				methodName = primaryMethodCriteria;
				returnType = primaryMethodReturnType;
				orderCriteria = primaryOrderCriteria;
			}
			else
			{
				methodName = secondaryMethodCriteria;
				returnType = secondaryMethodReturnType;
				orderCriteria = secondaryOrderCriteria;
			}
			
            // The getter is looked up on obj1's class and also invoked on obj2, so both must have
            // that method's declaring type. Otherwise invoke throws and the outer catch answers
            // 0.
            Method method1 = obj1.getClass().getMethod(methodName, (Class[])null);
            if(returnType == null)
            {
            	//if return type not supplied, assume its the same all return types
            	returnType = "" + method1.getReturnType();
            }
            // A null value ranks before any other, so one null does not leave the rest unsorted.
            Object value1 = getValue(obj1, method1);
            Object value2 = getValue(obj2, method1);
            if(value1 == null || value2 == null)
            {
            	returnValue = Boolean.compare(value1 != null, value2 != null);
            }
            // Branch order matters: a return type takes the first branch whose name it contains.
            else if( returnType.indexOf("String") >= 0)
            {
            	String compareThis = ((String)getValue(obj1, method1)).toLowerCase();
            	String compareTo = ((String)getValue(obj2, method1)).toLowerCase();
            	returnValue = collator.compare(compareThis, compareTo);
            }
            else if( returnType.indexOf("Date") >= 0)
            {
            	Date compareThis = (Date)getValue(obj1, method1);
            	Date compareTo = (Date)getValue(obj2, method1);
            	returnValue = compareDateObjects(compareThis, compareTo);
            }
            else if( returnType.matches(".*\\b(int|Integer)\\b.*"))
            {
            	int compareThis = (Integer)getValue(obj1, method1);
            	int compareTo = (Integer)getValue(obj2, method1);
            	if(compareThis > compareTo)
            	{
            		returnValue = 1;
            	}
            	else if(compareTo > compareThis)
            	{
            		returnValue = -1;
            	}
            }
            else if (returnType.toLowerCase().indexOf("short") >= 0)
            {
	            	Short compareThis = (Short)getValue(obj1, method1);
	            	Short compareTo = (Short)getValue(obj2, method1);
	            	returnValue = compareThis.compareTo(compareTo);
            }
            else if( returnType.indexOf("long") >= 0 || returnType.indexOf("Long") >= 0)
            {
            	long compareThis = (Long)getValue(obj1, method1);
            	long compareTo = (Long)getValue(obj2, method1);
            	if(compareThis > compareTo)
            	{
            		returnValue = 1;
            	}
            	else if(compareTo > compareThis)
            	{
            		returnValue = -1;
            	}
            }
            else if( returnType.indexOf("double") >= 0 || returnType.indexOf("Double") >= 0)
            {
            	double compareThis = (Double)getValue(obj1, method1);
            	double compareTo = (Double)getValue(obj2, method1);
            	if(compareThis > compareTo)
            	{
            		returnValue = 1;
            	}
            	else if(compareTo > compareThis)
            	{
            		returnValue = -1;
            	}
            }
            else
            {
            	
                try
                {
                	Object compareThis = getValue(obj1, method1);
                	Object compareTo = getValue(obj2, method1);
                	if(compareThis instanceof Comparable && compareTo instanceof Comparable)
                	{
	                	// A ClassCastException between unrelated Comparable types lands in the
	                	// catch below and counts as equal. Values that are not Comparable also
	                	// stay 0.
	                	returnValue = ((Comparable)compareThis).compareTo(compareTo) ;
                	}
                }
                catch(Exception e)
                {
                	// values that cannot be compared are treated as equal
                	returnValue = 0;
                }
            }
            
            if( orderCriteria == DESCENDING)
            	returnValue = -returnValue;
		}
		catch(Exception e)
		{
			// Any reflection failure ends here with 0, whatever the argument order, so the pair
			// counts as equal.
			n2bbLog.error("exception - message... " + e.getMessage(), e);
			returnValue = 0;
		}
		return returnValue;
	}
	
	  private static Object getValue(Object targetObject, Method method) throws IllegalAccessException,InvocationTargetException
	  {
	    Object value = method.invoke(targetObject, (Object[])null);
	    return value;
	  }
	  

	  /**
	   * An earlier date ranks before a later one, so an ascending sort lists the oldest date first.
	   * A null date throws.
	   */
	  public int compareDateObjects(Date object1, Date object2)
	  {
		  int returnInt = 0;
		  
		  if( object1.before(object2))
			  returnInt = -1;
		  else if( object1.after(object2))
			  returnInt = 1;
		  
		  return returnInt;
	  }

	  
	@Override
	public boolean equals(Object objectToCompare)
	{
		boolean isEqual = false;
		
		if( this == objectToCompare)
			isEqual = true;
		return isEqual;
	}

	/**
	 * Turns a property name into its getter, e.g. "name" becomes "getName". An empty name throws
	 * StringIndexOutOfBoundsException. The return type is left null, so it is taken from the
	 * getter.
	 */
	public static SortCriteria create(String methodCriteria, boolean isAscending)
	{
		//captialize first letter
		String primaryMethodCriteria = "get" + (Character.toUpperCase(methodCriteria.charAt(0))) + methodCriteria.substring(1);
		SortCriteria sorting = new SortCriteria();
		sorting.setPrimaryMethodCriteria(primaryMethodCriteria);
		sorting.setPrimaryOrderCriteria(isAscending? ASCENDING : DESCENDING); // 1 -Ascending  2- Desc
		return sorting;
	}
	
	/**
	 * isAscending sets both the primary and the secondary order.
	 */
	public static SortCriteria create(String methodCriteria1, String methodCriteria2, boolean isAscending)
	{
		//captialize first letter
		String primaryMethodCriteria = "get" + (Character.toUpperCase(methodCriteria1.charAt(0))) + methodCriteria1.substring(1);
		String secondaryMethodCriteria = "get" + (Character.toUpperCase(methodCriteria2.charAt(0))) + methodCriteria2.substring(1);
		SortCriteria sorting = new SortCriteria();
		sorting.setPrimaryMethodCriteria(primaryMethodCriteria);
		sorting.setSecondaryMethodCriteria(secondaryMethodCriteria);
		sorting.setPrimaryOrderCriteria(isAscending? ASCENDING : DESCENDING); // 1 -Ascending  2- Desc
		sorting.setSecondaryOrderCriteria(isAscending? ASCENDING : DESCENDING);
		return sorting;
	}
}
