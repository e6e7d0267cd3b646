/*
 * Orders objects by the result of a named public no-argument getter, called through reflection,
 * with an optional second getter that only breaks ties. Each level is set up with a getter name,
 * an optional return-type hint and ASCENDING or DESCENDING, either through the setters or through
 * create, which turns a column name into a getter name. compare runs compareObjects for the
 * primary level and repeats it for the secondary one only when the first result is 0. The type
 * text picks a string, date, numeric or Comparable comparison, and any exception is logged and
 * counts as equality.
 */
package com.evtario.util;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SortCriteria implements Comparator {

  private static Log log = LogFactory.getLog("n2bbLog");
  
  public static final int ASCENDING = 1;
  /**
   * Only this value reverses the order; any other number, including 0, sorts ascending because
   * compareObjects tests for DESCENDING alone.
   */
  public static final int DESCENDING = 2;

  private String primaryMethodCriteria;
  /**
   * Text matched by substring to pick the comparison; when null, compareObjects uses the getter's
   * reflected return type instead.
   */
  private String primaryMethodReturnType;
  private int primaryOrderCriteria = ASCENDING;
  private String secondaryMethodCriteria;
  private String secondaryMethodReturnType;
  private int secondaryOrderCriteria = ASCENDING;

  public SortCriteria() {}

  public void setPrimaryMethodCriteria(String newPrimaryMethodCriteria) {
    this.primaryMethodCriteria = newPrimaryMethodCriteria;
  }

  public void setPrimaryMethodReturnType(String newPrimaryMethodReturnType) {
    this.primaryMethodReturnType = newPrimaryMethodReturnType;
  }

  public void setPrimaryOrderCriteria(int newPrimaryOrderCriteria) {
    this.primaryOrderCriteria = newPrimaryOrderCriteria; 
  }

  public void setSecondaryMethodCriteria(String newSecondaryMethodCriteria) {
    this.secondaryMethodCriteria = newSecondaryMethodCriteria;
  }

  public void setSecondaryMethodReturnType(String newSecondaryMethodReturnType) {
    this.secondaryMethodReturnType = newSecondaryMethodReturnType;
  }

  public void setSecondaryOrderCriteria(int newSecondaryOrderCriteria) {
    this.secondaryOrderCriteria = newSecondaryOrderCriteria; 
  }

  public int compare(Object obj1, Object obj2) {

    int result = compareObjects(obj1, obj2, 1);

    if (result == 0 && this.secondaryMethodCriteria != null)
      return compareObjects(obj1, obj2, 2);
    else
      return result;
  }

  /**
   * numericSortMethod 1 selects the primary settings and any other value selects the secondary
   * ones.
   */
  private int compareObjects(Object obj1, Object obj2, int numericSortMethod) {
    int returnValue = 0;
    int orderCriteria;

    try {

      Collator c = Collator.getInstance(Locale.US);

      // Strings are compared case-insensitively with a collator, dates with
      // compareDateObjects and numbers by value; any other type is compared
      // through Comparable.

      String methodCriteria = "";
      String returnType = "";
      orderCriteria = SortCriteria.ASCENDING;

      if (numericSortMethod == 1) {
        methodCriteria = this.primaryMethodCriteria;
        returnType = this.primaryMethodReturnType;
        orderCriteria = this.primaryOrderCriteria;
      }
      else {
        methodCriteria = this.secondaryMethodCriteria;
        returnType = this.secondaryMethodReturnType;
        orderCriteria = this.secondaryOrderCriteria;
      }

      // The getter is looked up on obj1's class only, so obj2 must have a public method of the
      // same name, or invoke throws and 0 is returned.
      Method method = obj1.getClass().getMethod(methodCriteria, null);

      // Class.toString gives text such as "class java.lang.String" for an object type and "int"
      // for a primitive, which the substring tests below then match.
      if (returnType == null) {
        returnType = method.getReturnType() + "";
      }

      // A null value ranks before any other, so one null does not leave the rest unsorted.
      Object value1 = method.invoke(obj1, null);
      Object value2 = method.invoke(obj2, null);
      if (value1 == null || value2 == null) {
        // Boolean.compare(false, true) is -1, so a null value from obj1 sorts first and two nulls
        // are equal; the DESCENDING negation below moves nulls to the end instead.
        returnValue = Boolean.compare(value1 != null, value2 != null);
      }

      else if(returnType.indexOf("String") >= 0) {
        // Lower-casing before collating makes the order case-insensitive.
        String str1 = ((String)method.invoke(obj1, null)).toLowerCase();
        String str2 = ((String)method.invoke(obj2, null)).toLowerCase();
        returnValue = c.compare(str1, str2);
      }

      else if(returnType.indexOf("Date") >= 0) {
        Date date1 =((Date)method.invoke(obj1, null));
        Date date2 =((Date)method.invoke(obj2, null));
        // compareDateObjects returns -1 when date1 is earlier, so ascending order puts earlier
        // dates first.
        returnValue = compareDateObjects(date1, date2);
      }

      else if(returnType.matches(".*\\b(int|Integer)\\b.*")) {
        // The branch condition uses word boundaries, so both "int" and "class java.lang.Integer"
        // match while "interface java.util.List" does not, since "int" there is followed by a
        // letter. The Integer cast also works for a primitive getter because invoke returns boxed
        // values.
        int int1 = ((Integer)method.invoke(obj1, null)).intValue();
        int int2 = ((Integer)method.invoke(obj2, null)).intValue();
        if(int1 > int2)
          returnValue = 1;
        else if(int2 > int1)
          returnValue = -1;
      }

      else if(returnType.toLowerCase().indexOf("short") >= 0) {
        // Lower-casing the type text lets one test catch both the primitive "short" and "class
        // java.lang.Short".
        returnValue = ((Short)method.invoke(obj1, null)).compareTo((Short)method.invoke(obj2, null));
      }

      else if(returnType.indexOf("long") >= 0 || returnType.indexOf("Long") >= 0) {
        long long1 = ((Long)method.invoke(obj1, null)).longValue();
        long long2 = ((Long)method.invoke(obj2, null)).longValue();
        if(long1 > long2)
          returnValue = 1;
        else if(long2 > long1)
          returnValue = -1;
      }

      else if(returnType.indexOf("double") >= 0 || returnType.indexOf("Double") >= 0) {
        double double1 = ((Double)method.invoke(obj1, null)).doubleValue();
        double double2 = ((Double)method.invoke(obj2, null)).doubleValue();
        if(double1 > double2)
          returnValue = 1;
        else if(double2 > double1)
          returnValue = -1;
      }

      else {     // assume our object implements the Comparable interface
        // If either value is not Comparable, returnValue stays 0 and the pair is treated as equal.
        try {
          Object cTo1 = method.invoke(obj1, null);
          Object cTo2 = method.invoke(obj2, null);
          if(cTo1 instanceof Comparable && cTo2 instanceof Comparable) {
            returnValue = ((Comparable)cTo1).compareTo(cTo2);
          }
        }
        catch(Exception e) {
          returnValue = 0;
        }
      }

      // Negating turns, for example, -1 (first value smaller) into 1, so larger values come first.
      if (orderCriteria == DESCENDING)
        return -returnValue;
      else
        return returnValue;

    }
    catch (Exception ex) {
      // Any failure yields 0 whatever the direction, so the pair counts as equal.
      log.error("exception - message... " + ex.getMessage(), ex);
      return 0;
    }
  }

  /**
   * Earlier dates rank lower: date1 before date2 gives -1. A null date throws.
   */
  public int compareDateObjects(Date date1, Date date2) {
    if(date1.before(date2))
      return -1;
    else if(date1.after(date2))
      return 1;
    else
      return 0;
  }

  /**
   * Only the same instance is equal; two criteria with identical settings are not.
   */
  public boolean equals(Object obj) {
    if(this==obj) return true;
    return false;
  }

  /**
   * For example, "price" with ascending false yields getPrice sorted DESCENDING; the return type
   * stays null, so it is derived at compare time. An empty name throws
   * StringIndexOutOfBoundsException from charAt(0).
   */
  public static SortCriteria create(String columnName, boolean ascending) {
    String method = "get" + Character.toUpperCase(columnName.charAt(0)) + columnName.substring(1);
    SortCriteria criteria = new SortCriteria();
    criteria.setPrimaryMethodCriteria(method);
    criteria.setPrimaryOrderCriteria(ascending ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
    return criteria;
  }

  /**
   * The ascending flag applies to both the primary and the secondary getter.
   */
  public static SortCriteria create(String primaryColumnName, String secondaryColumnName, boolean ascending) {
    // Both names must be non-empty, and each is capitalized the same way, so "lastName" becomes
    // getLastName.
    String primaryMethod = "get" + Character.toUpperCase(primaryColumnName.charAt(0)) + primaryColumnName.substring(1);
    String secondaryMethod = "get" + Character.toUpperCase(secondaryColumnName.charAt(0)) + secondaryColumnName.substring(1);

    SortCriteria criteria = new SortCriteria();
    criteria.setPrimaryMethodCriteria(primaryMethod);
    criteria.setSecondaryMethodCriteria(secondaryMethod);
    criteria.setPrimaryOrderCriteria(ascending ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
    criteria.setSecondaryOrderCriteria(ascending ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
    return criteria;
  }

}
