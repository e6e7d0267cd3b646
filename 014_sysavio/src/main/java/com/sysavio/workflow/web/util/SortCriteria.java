/*
 * Compares arbitrary beans by calling named no-argument getters through reflection, for use in
 * sorts such as Collections.sort. compare applies the primary getter and falls back to the
 * secondary one only when the primary yields 0. compareObjects picks the comparison from the
 * getter's return type name, either the configured one or one read from the Method. The create
 * factories turn a property name into a getter name and set the order, and the setters let callers
 * configure the fields directly before sorting. Reflection or cast failures are logged and counted
 * as equal.
 */
package com.sysavio.workflow.web.util;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SortCriteria implements Comparator<Object> {     
    private static Log log = LogFactory.getLog("n2bbLog");
    
    /**
     * compareObjects treats any value other than DESCENDING as ascending.
     */
    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;
     
    // criteria...
    private String primaryMethodCriteria;
    /**
     * Type name used to choose the comparison. When null, it is read from the getter, for example
     * "class java.lang.String" or "int", and matched by substring.
     */
    private String primaryMethodReturnType;
    private int primaryOrderCriteria = ASCENDING;
     
    private String secondaryMethodCriteria;
    private String secondaryMethodReturnType;
    private int secondaryOrderCriteria = ASCENDING;
     
     public SortCriteria() {     
     }    
 
     public void setPrimaryMethodCriteria(String primaryMethodCriteria) {
         this.primaryMethodCriteria = primaryMethodCriteria;
     }    
 
     public void setPrimaryMethodReturnType(String primaryMethodReturnType) {
         this.primaryMethodReturnType = primaryMethodReturnType;
     }    
 
     public void setPrimaryOrderCriteria(int primaryOrderCriteria) {
         this.primaryOrderCriteria = primaryOrderCriteria;
     }    
 
     public void setSecondaryMethodCriteria(String secondaryMethodCriteria) {
         this.secondaryMethodCriteria = secondaryMethodCriteria;
     }    
 
     public void setSecondaryMethodReturnType(String secondaryMethodReturnType) {
         this.secondaryMethodReturnType = secondaryMethodReturnType;
     }    
     
     public void setSecondaryOrderCriteria(int secondaryOrderCriteria) {
         this.secondaryOrderCriteria = secondaryOrderCriteria;
     }    
 
     public int compare(Object obj1, Object obj2) {
         int result = compareObjects(obj1, obj2, 1);
         // A 0 from the primary getter passes to the secondary getter when one is set, including a
         // 0 caused by an exception.
         if (result == 0 && secondaryMethodCriteria != null) 
             return compareObjects(obj1, obj2, 2);
         else            
             return result;
     }
 
     @SuppressWarnings("unchecked")
     private int compareObjects(Object obj1, Object obj2, int criteria) { 
         int returnValue;
         
         try {
             // Strings are lowercased before this US collator compares them, so "apple" and
             // "Apple" compare equal and the secondary criterion then decides.
             Collator collator = Collator.getInstance(Locale.US);
             returnValue = 0;
             String methodName = "";
             String returnType = "";
             int orderCriteria = ASCENDING;
             // criteria 1 selects the primary fields; every other value selects the secondary
             // ones.
             if (criteria == 1) {    // primary criteria
                 methodName = primaryMethodCriteria;
                 returnType = primaryMethodReturnType;
                 orderCriteria = primaryOrderCriteria;
             } else {    // secondary criteria
                 methodName = secondaryMethodCriteria;
                 returnType = secondaryMethodReturnType;
                 orderCriteria = secondaryOrderCriteria;
             }
             // The getter is resolved on obj1's class and invoked on obj2 as well. If obj2 is not
             // an instance of that class, the exception path returns 0.
             Method method = obj1.getClass().getMethod(methodName, null);                            
             if (returnType == null) {
                 returnType = "" + method.getReturnType();
             }
             
             // A null value ranks before any other, so one null does not leave the rest unsorted.
             Object value1 = method.invoke(obj1, null);
             Object value2 = method.invoke(obj2, null);
             if (value1 == null || value2 == null) {
                 // Boolean.compare(false, true) is -1, so a null first value ranks before a
                 // non-null second one, and two nulls compare 0. DESCENDING negates this below,
                 // putting nulls last.
                 returnValue = Boolean.compare(value1 != null, value2 != null);
                 
             /** String.... */
             } else if (returnType.indexOf("String") >= 0) {
                 // Every type branch invokes the getter again, so each object's getter runs twice
                 // per comparison: once for the null check above and once here.
                 String s1 = (String) method.invoke(obj1, null);
                 s1 = s1.toLowerCase();
                 String s2 = (String) method.invoke(obj2, null);
                 s2 = s2.toLowerCase();
                 returnValue = collator.compare(s1, s2);
                 
             /** Date.... */
             } else if (returnType.indexOf("Date") >= 0) {
                 Date d1 = (Date) method.invoke(obj1, null);
                 Date d2 = (Date) method.invoke(obj2, null);
                 // compareDateObjects ranks the earlier date first, so ASCENDING puts the oldest
                 // dates first.
                 returnValue = compareDateObjects(d1,d2);
                 
             /** Integer.... */
              } else if (returnType.matches(".*\\b(int|Integer)\\b.*")) {
                  // The word-boundary pattern accepts "int" and "class java.lang.Integer". Through
                  // invoke, a primitive int getter still returns a boxed Integer, so the cast
                  // holds.
                  int i1 = ((Integer) method.invoke(obj1, null)).intValue();
                  int i2 = ((Integer) method.invoke(obj2, null)).intValue();
                  if (i1 > i2) {
                      returnValue = 1;
                  } else if (i2 > i1) {
                      returnValue = -1;
                  } 
                  
              /** Short.... */
               } else if (returnType.toLowerCase().indexOf("short") >= 0) {
                   // Lowercasing lets one test match both "short" and "class java.lang.Short".
                   returnValue = ((Short) method.invoke(obj1, null)).compareTo((Short) method.invoke(obj2, null));
                   
               /** Long.... */
                } else if (returnType.indexOf("long") >= 0 || returnType.indexOf("Long") >= 0) {
                    long l1 = ((Long) method.invoke(obj1, null)).longValue();
                    long l2 = ((Long) method.invoke(obj2, null)).longValue();
                    if (l1 > l2) {
                        returnValue = 1;
                    } else if (l2 > l1) {
                        returnValue = -1;
                    } 

                /** Double.... */
                 } else if (returnType.indexOf("double") >= 0 || returnType.indexOf("Double") >= 0) {
                     double d1 = ((Double) method.invoke(obj1, null)).doubleValue();
                     double d2 = ((Double) method.invoke(obj2, null)).doubleValue();
                     if (d1 > d2) {
                         returnValue = 1;
                     } else if (d2 > d1) {
                         returnValue = -1;
                     } 
              } else {
                 // Other types are compared by their own compareTo when both values are
                 // Comparable; otherwise they count as equal. Exceptions here are absorbed locally
                 // and give 0.
                 try {
                     Object compareThis = method.invoke(obj1, null);
                     Object compareTo = method.invoke(obj2, null);
                     if (compareThis instanceof java.lang.Comparable && compareTo instanceof java.lang.Comparable) {
                         Comparable comparable = (Comparable) compareThis;
                         returnValue = comparable.compareTo(compareTo);
                     }
                 } catch (Exception nsme) {
                     returnValue = 0;
                 }
                 }
             // Negating at the end reverses every branch. For example, an int getter returning 5
             // and 3 gives 1, which becomes -1 under DESCENDING.
             if (orderCriteria == DESCENDING) {
                 returnValue = -returnValue;
             }
 
         } catch (Exception e) {
             // Any failure, such as a missing getter or a wrong cast, returns 0
             // whatever the order.
             log.error("exception - message... " + e.getMessage(),e);
             return 0;
         }
         return returnValue;
     }
     
     /**
      * Natural order: a later date returns 1. A null date throws NullPointerException.
      */
     public int compareDateObjects(Date date1, Date date2) {
         if (date1.before(date2)) {return -1;}
         else if (date1.after(date2)) {return 1;}
         else {return 0;}
     }     
    
     /**
      * Equality is by identity only, so two SortCriteria with the same settings are unequal.
      */
     public boolean equals(Object obj) {
         if (this == obj) {return true;} 
         return false;
     }
     
     /**
      * propBeanMethod is the camel case'd form of the method to be used for compare (without 'get' prefix)
      */
     public static SortCriteria create(String propBeanMethod, boolean isAscending) {
         // For example, "startTime" becomes "getStartTime". An empty name throws
         // StringIndexOutOfBoundsException and a null name throws NullPointerException. The return
         // type stays null, so it is read from the getter at compare time.
         String primaryMethodCriteria = "get" + Character.toUpperCase(propBeanMethod.charAt(0)) + propBeanMethod.substring(1);
         SortCriteria sorting = new SortCriteria();
         sorting.setPrimaryMethodCriteria(primaryMethodCriteria);
         sorting.setPrimaryOrderCriteria(isAscending == true ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
         return sorting;
         
     }
     
     /**
      * factory method for creating sort criteria with a secondary method, used when the primary
      * methods compare equal; both names are given without the 'get' prefix
      */
     public static SortCriteria create(String propBeanMethod, String secondaryPropBeanMethod, boolean isAscending) {
         // isAscending sets both the primary and the secondary order.
         String primaryMethodCriteria = "get" + Character.toUpperCase(propBeanMethod.charAt(0)) + propBeanMethod.substring(1);
         // Same naming rule as the single-property factory; "id" becomes "getId".
         String secondaryMethodCriteria = "get" + Character.toUpperCase(secondaryPropBeanMethod.charAt(0)) + secondaryPropBeanMethod.substring(1);
         SortCriteria sorting = new SortCriteria();
         sorting.setPrimaryMethodCriteria(primaryMethodCriteria);
         sorting.setSecondaryMethodCriteria(secondaryMethodCriteria);
         sorting.setPrimaryOrderCriteria(isAscending == true ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
         sorting.setSecondaryOrderCriteria(isAscending == true ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
         return sorting;
     }
     
     
}
