package com.evtario.util;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
* Compares java objects through a named getter method whose result is
* a String, a Date, a primitive (compared using its wrapper) or anything
* else that implements Comparable.
*
* Has 2 method criteria
* First is the primary method criteria and if this results in
* a tie then the secondary method is used.
* Supports Ascending and descending only
* if the secondary method is null it is not used at all.
* if no order is set the ascending criteria is assumed
*/

public class SortCriteria implements Comparator {
	private static Log n2bbLog = LogFactory.getLog("n2bbLog");

    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;

    private String primaryMethodCriteria;
    private String primaryMethodReturnType;
    private int primaryOrderCriteria = 1;
    
    private String secondaryMethodCriteria;
    private String secondaryMethodReturnType;
    private int secondaryOrderCriteria = 1;
    
    public void setPrimaryMethodCriteria (String criteria) {
        this.primaryMethodCriteria = criteria;
    }

    public void setPrimaryMethodReturnType (String ret) {
        this.primaryMethodReturnType = ret;
    }
    
    public void setPrimaryOrderCriteria (int criteria) {
        this.primaryOrderCriteria = criteria;
    }

    public void setSecondaryMethodCriteria (String criteria) {
        this.secondaryMethodCriteria = criteria;
    }
    
    public void setSecondaryMethodReturnType (String ret) {
        this.secondaryMethodReturnType = ret;
    }

    public void setSecondaryOrderCriteria (int criteria) {
        this.secondaryOrderCriteria = criteria;
    }

    /*
     * Interface Method Compare
     *
     * This implementation supports 2 critera for the order by statement
     * the primary criteria is executed first, if the result is equal then 
     * the secondary criteria is evaluated if this is null then the rersult
     * is left at 0... (so tie's both have same priority).
     */
    
    public int compare (Object obj1, Object obj2) {
            int compareVal = compareObjects (obj1, obj2, 1);
            // The secondary getter is consulted only when the primary one ties and a secondary
            // name has been set; otherwise a tie stays 0.
            if (compareVal == 0 && secondaryMethodCriteria != null) {
                compareVal = compareObjects (obj1, obj2, 2);
            }
            return compareVal;
    }
    
    private int compareObjects (Object obj1, Object obj2, int order) {
        try {
            // Strings are compared by the US collator after lowercasing, so case alone never
            // orders two values.
            Collator comparator = Collator.getInstance(Locale.US);
            int returnValue = 0;
            
            // order 1 selects the primary criteria, anything else the secondary
            String methodName;
            String strReturnType;
            if (order == 1) {
                methodName = primaryMethodCriteria;
                strReturnType = primaryMethodReturnType;
            } else {
                methodName = secondaryMethodCriteria;
                strReturnType = secondaryMethodReturnType;
            }
            
            // The getter is looked up on obj1's class and invoked on both objects, so obj2 must
            // also have it. A passed null means a public method taking no arguments.
            Method method = obj1.getClass().getMethod (methodName, null);
            
            if (strReturnType == null) {
                //type never set use the return type of the method
                strReturnType = method.getReturnType()+"";
            }
            // The tests run in this order and the first match wins, so a type name containing
            // several keywords takes the earliest branch.
            // A null value ranks before any other, so one null does not leave the rest unsorted.
            Object value1 = method.invoke(obj1, null);
            Object value2 = method.invoke(obj2, null);
            if (value1 == null || value2 == null) {
                returnValue = Boolean.compare(value1 != null, value2 != null);
            } else if( strReturnType.indexOf("String") >= 0) { //String
                String val1 = ((String) (method.invoke(obj1, null))).toLowerCase();                  
                String val2 = ((String) (method.invoke(obj2, null))).toLowerCase();                  
                returnValue = comparator.compare(val1,val2);
            } else if( strReturnType.indexOf("Date") >= 0) { //Date
                Date val1 = ((Date) (method.invoke(obj1, null)));                    
                Date val2 = ((Date) (method.invoke(obj2, null)));      
                returnValue = compareDateObjects (val1, val2);
            } else if (strReturnType.matches(".*\\b(int|Integer)\\b.*")) {
                // invoke returns a primitive int boxed as Integer, so the same cast serves both
                // int and Integer.
                int val1 = ((Integer) (method.invoke(obj1, null))).intValue();
                int val2 = ((Integer) (method.invoke(obj2, null))).intValue();
                if(val1 > val2) {
                    returnValue = 1;
                } else if(val2 > val1) {
                    returnValue = -1;
                }
            } else if (strReturnType.toLowerCase().indexOf("short") >= 0) { //short
                Short val1 = (Short) (method.invoke(obj1, null));
                Short val2 = (Short) (method.invoke(obj2, null));
                returnValue = val1.compareTo(val2);
            } else if (strReturnType.indexOf("long") >= 0 || strReturnType.indexOf("Long") >= 0) { //long
                long val1 = ((Long) (method.invoke(obj1, null))).longValue();
                long val2 = ((Long) (method.invoke(obj2, null))).longValue();
                if(val1 > val2) {
                    returnValue = 1;
                } else if(val2 > val1) {
                    returnValue = -1;
                }
            } else if (strReturnType.indexOf("double") >= 0 || strReturnType.indexOf("Double") >= 0) { //double
                double val1 = ((Double) (method.invoke(obj1, null))).doubleValue();
                double val2 = ((Double) (method.invoke(obj2, null))).doubleValue();
                if(val1 > val2) {
                    returnValue = 1;
                } else if(val2 > val1) {
                    returnValue = -1;
                }
            } else { //any other type, compared if it is Comparable
                // A getter result that is not Comparable on both sides leaves the result at 0, so
                // such objects keep their relative order.
                try {
                    Object val1 = method.invoke(obj1, null);
                    Object val2 = method.invoke(obj2, null);                    
                    if (val1 instanceof Comparable && val2 instanceof Comparable) {
                    	returnValue = ((Comparable)val1).compareTo(val2);
                    }
                } catch (Exception e) {
                	// values that can not be compared count as equal
                    returnValue = 0;
                }
            }
            
            //check for defined ascending descending
            if (order == ASCENDING) {
                // The order parameter is 1 for primary and 2 for secondary, the same values as
                // ASCENDING and DESCENDING. These checks therefore apply each criterion's own
                // direction.
                if (primaryOrderCriteria == DESCENDING) {
                    // Negating reverses the sign. For example, 1 becomes -1, so the later object
                    // sorts first.
                    returnValue = 0 - returnValue;
                }
            } 
            if (order == DESCENDING) {
                if (secondaryOrderCriteria == DESCENDING) {
                    returnValue = 0 - returnValue;
                }
            }
                    
            return returnValue;
        } catch (Exception e) {
            n2bbLog.error("exception - message... "+e.getMessage(), e);
            // Any failure is logged and ends as 0: a missing getter, or a
            // cast that does not fit. The pair then counts as equal.
            return 0;
        }
        
    }
    
    /* helper methods */
    
    public int compareDateObjects (Date aDate1, Date aDate2) {
        int result = 0;

        // An earlier aDate1 gives -1. Under ASCENDING, earlier dates therefore sort before later
        // ones.
        if (aDate1.before (aDate2)){
            result = -1;
        } else if (aDate1.after (aDate2)) {
            result = 1;
        }
        return result;
    }

    
    /**
     * Two criteria are equal only when they are the same instance, even with identical settings.
     */
    public boolean equals(Object obj) 
    {
        if (this == obj) 
            return true;
        else return false;
    }

	public static SortCriteria create (String primaryCriteria, boolean isAscending) {
		// A property name becomes a getter name, for example "name" to "getName". An empty name
		// throws StringIndexOutOfBoundsException.
		String methodCriteria = "get"+Character.toUpperCase(primaryCriteria.charAt(0))+primaryCriteria.substring(1);
		SortCriteria sorting = new SortCriteria ();
		sorting.setPrimaryMethodCriteria (methodCriteria);
		sorting.setPrimaryOrderCriteria ((isAscending) ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
		return sorting;				
	}
	
	public static SortCriteria create (String primaryCriteria, String secondaryCriteria, boolean isAscending) {
		String methodCriteria1 = "get"+Character.toUpperCase(primaryCriteria.charAt(0))+primaryCriteria.substring(1);
		String methodCriteria2 = "get"+Character.toUpperCase(secondaryCriteria.charAt(0))+secondaryCriteria.substring(1);
		SortCriteria sorting = new SortCriteria ();
		sorting.setPrimaryMethodCriteria (methodCriteria1);		
		sorting.setSecondaryMethodCriteria (methodCriteria2);
		// isAscending sets both the primary and the secondary direction.
		sorting.setPrimaryOrderCriteria ((isAscending) ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);		
		sorting.setSecondaryOrderCriteria ((isAscending) ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
		return sorting;				
	}

}
