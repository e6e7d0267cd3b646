/*
 * Sorts arbitrary objects by calling named no-argument getters through reflection. It compares a
 * primary key first and, only when that ties and a secondary getter is set, a secondary key.
 * Callers configure it through the setters or a create factory, which turns a property name into a
 * getter name, and then hand it to a sort. Each comparison picks a branch by matching the
 * return-type text and flips the sign for descending order. Reflection or cast failures are logged
 * and count as equal.
 */
package com.evtario.util;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SortCriteria implements Comparator<Object> {

  private static Log n2bbLog = LogFactory.getLog("n2bbLog");
  /**
   * Only the value 2 reverses the order in compareObjects, so any value other than DESCENDING
   * sorts ascending.
   */
  public static final int ASCENDING = 1;  
  public static final int DESCENDING = 2;
  private String primaryMethodCriteria;
  /**
   * Matched as a substring to choose the comparison branch; when left null it is filled per call
   * from the getter's declared return type.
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
  
  @Override
  public int compare(Object obj1, Object obj2) {
    int result = compareObjects(obj1, obj2, 1);
    // The secondary key uses its own order setting, so a tie on the primary key can be broken in a
    // different direction.
    if (result == 0 && secondaryMethodCriteria != null) {          
      return compareObjects(obj1, obj2, 2);
    } else {
      return result;
    }
  }  
 
  
  private int compareObjects(Object obj1, Object obj2, int which) {
    

    int returnValue;
    try {
      // Strings are lowercased before collation, so case alone never changes their order.
      Collator collator = Collator.getInstance(Locale.US);
      returnValue = 0;
      Method method;
      
      String methodName = "";
      String returnType = "";
      int orderCriteria = 1;
      
      if (which == 1) {
        methodName = primaryMethodCriteria;
        returnType = primaryMethodReturnType;
        orderCriteria = primaryOrderCriteria;
      } else {
        methodName = secondaryMethodCriteria;
        returnType = secondaryMethodReturnType;
        orderCriteria = secondaryOrderCriteria;
      }
                  
      // The getter is looked up on the first object's class only; if the second object is not an
      // instance of that class, invoke throws and the pair counts as equal.
      method = obj1.getClass().getMethod(methodName, (Class[]) null);
      if (returnType == null) {
        // Gives text such as "int" for a primitive or "class java.util.Date" for a class.
        returnType = "" + method.getReturnType();
      }
      // A null value ranks before any other, so one null does not leave the rest unsorted.
      Object value1 = method.invoke(obj1, (Object[]) null);
      Object value2 = method.invoke(obj2, (Object[]) null);
      if (value1 == null || value2 == null) {
        // Boolean.compare(false, true) is -1, so a null first value gives -1 and two nulls give 0;
        // the descending flip below then moves nulls to the end.
        returnValue = Boolean.compare(value1 != null, value2 != null);
      } else if (returnType.indexOf("String") >= 0) {
        String s1, s2;
        // The getter is invoked a second time here, so the result assumes it returns the same
        // value on each call.
        s1 = ((String) (method.invoke(obj1, (Object[]) null))).toLowerCase();
        s2 = ((String) (method.invoke(obj2, (Object[]) null))).toLowerCase();

        returnValue = collator.compare(s1, s2);
      } else if (returnType.indexOf("Date") >= 0) {
        Date d1 = null;
        Date d2 = null;

        d1 = (Date) (method.invoke(obj1, (Object[]) null));
        d2 = (Date) (method.invoke(obj2, (Object[]) null));
        returnValue = compareDateObjects(d1, d2);

      } else if (returnType.matches(".*\\b(int|Integer)\\b.*")) {
        int i1, i2;

        i1 = ((Integer) (method.invoke(obj1, (Object[]) null))).intValue();
        i2 = ((Integer) (method.invoke(obj2, (Object[]) null))).intValue();

        if (i1 > i2)
          returnValue = 1;
        else if (i2 > i1) {
          returnValue = -1;
        }
      } else if (returnType.toLowerCase().indexOf("short") >= 0) {
        Short s1, s2;

        s1 = ((Short) (method.invoke(obj1, (Object[]) null)));
        s2 = ((Short) (method.invoke(obj2, (Object[]) null)));

        returnValue = s1.compareTo(s2);
      } else if (returnType.indexOf("long") >= 0 || returnType.indexOf("Long") >= 0) {
        long l1, l2;

        l1 = ((Long) (method.invoke(obj1, (Object[]) null))).longValue();
        l2 = ((Long) (method.invoke(obj2, (Object[]) null))).longValue();

        if (l1 > l2) {
          returnValue = 1;
        } else if (l2 > l1) {
          returnValue = -1;
        }
      } else if (returnType.indexOf("double") >= 0 || returnType.indexOf("Double") >= 0) {
        double dbl1, dbl2;

        dbl1 = ((Double) (method.invoke(obj1, (Object[]) null))).doubleValue();
        dbl2 = ((Double) (method.invoke(obj2, (Object[]) null))).doubleValue();

        if (dbl1 > dbl2) {
          returnValue = 1;
        } else if (dbl2 > dbl1) {
          returnValue = -1;
        }
      } else {
        // Values are compared only when both are Comparable; otherwise the result stays 0. The
        // inner catch turns a compareTo on mismatched types into a tie.
        try {
          Object obj1Val = null;
          Object obj2Val = null;
          Comparable comp1 = null;
          Comparable comp2 = null;

          obj1Val = method.invoke(obj1, (Object[]) null);
          obj2Val = method.invoke(obj2, (Object[]) null);
          if (obj1Val instanceof Comparable && obj2Val instanceof Comparable) {
            comp1 = (Comparable) obj1Val;
            comp2 = (Comparable) obj2Val;
            returnValue = comp1.compareTo(comp2);
          }
        } catch (Exception e) {
          returnValue = 0;
        }
      }

      // The flip is applied after every branch, including the null case above.
      if (orderCriteria == 2) {
        return returnValue * -1;
      } else {
        return returnValue;
      }
    } catch (Exception e) {
      // A wrong getter name fails on every comparison, so each pair logs an error and all elements
      // count as equal.
      n2bbLog.error("exception - message... " + e.getMessage(), e);
      return 0;
    }
  }

  /**
   * Equal instants give 0; a null argument throws.
   */
  public int compareDateObjects(Date date1, Date date2) {
    if (date1.before(date2))
      return -1;
    else if (date1.after(date2))
      return 1;
    else
      return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else {
      return false;
    }
  }

  // create primary sorting method
  public static SortCriteria create(final String primaryMethod, boolean ascending) {
    // For example "startDate" becomes "getStartDate"; an empty name throws on charAt(0). The
    // return type stays null, so it is read from the getter.
    final String methodName = "get" + java.lang.Character.toUpperCase(primaryMethod.charAt(0)) + primaryMethod.substring(1);
    SortCriteria sorting = new SortCriteria();
    sorting.setPrimaryMethodCriteria(methodName);
    sorting.setPrimaryOrderCriteria(ascending ? ASCENDING : DESCENDING);
    return sorting;
  }

  // create both primary and secondary sorting method
  public static SortCriteria create(
      final String primaryMethod,
      final String secondaryMethod,
      boolean ascending) {
    // Both keys get the same direction from the one ascending flag.
    final String methodName1 = "get" + java.lang.Character.toUpperCase(primaryMethod.charAt(0)) + primaryMethod.substring(1);
    final String methodName2 = "get" + java.lang.Character.toUpperCase(secondaryMethod.charAt(0)) + secondaryMethod.substring(1);
    SortCriteria sorting = new SortCriteria();
    sorting.setPrimaryMethodCriteria(methodName1);
    sorting.setSecondaryMethodCriteria(methodName2); 
    sorting.setPrimaryOrderCriteria(ascending ? ASCENDING : DESCENDING);    
    sorting.setSecondaryOrderCriteria(ascending ? ASCENDING : DESCENDING);
    return sorting;
  } 
}
