/*
 * Finds the index of the first Vector element whose no-argument getter, named by methodName,
 * returns matchValue, or -1 when there is no match. The getter is looked up by reflection on the
 * first element's class and reused for every element. Its return type chooses between a
 * case-insensitive String comparison and an int comparison.
 */
package com.evtario.util;

import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexFinder {
  private static Log n2bbLog = LogFactory.getLog(N2bbSettings.N2BB_LOG);

   public IndexFinder() {
   }
  public static int indexOf(Vector vect, String methodName, Object matchValue) {
    if ((vect != null) && (vect.size() != 0))
    {
      if (methodName ==null) {
        n2bbLog.error("method name is null");
        return -1;
      }
      if (matchValue ==null) {
        n2bbLog.error("match value is null");
        return -1;
      }
      try {
        String returnType;
        Object o = vect.elementAt(0);
        Class cobject = o.getClass();
        // getDeclaredMethod sees only methods declared on that exact class, not inherited ones; a
        // missing method throws and gives -1.
        Method method = cobject.getDeclaredMethod(methodName,null);
        returnType = method.getReturnType()+"";
        for (int i=0;i < vect.size(); i++) {
          // The return type's text is "class java.lang.String", "int" or "class
          // java.lang.Integer"; any other type never matches.
          if (returnType.indexOf("String")>=0) {
            String reqVal =(String)matchValue;
            reqVal = reqVal.toLowerCase();
            String val = (String) method.invoke(vect.elementAt(i), null);
            if (val != null) val =val.toLowerCase();
            if (reqVal.equals(val)) return i;
          }else if (returnType.indexOf("int")>=0 || returnType.indexOf("Integer")>=0) {
            int reqVal =((Integer)matchValue).intValue();
            int val = ((Integer)method.invoke(vect.elementAt(i), null)).intValue();
            if (reqVal == val) return i;
          }
        }
      }
      catch (Exception e) {
        // Wrong types end up here and give -1.
        n2bbLog.error("exception - message... "+e.getMessage(), e);
      }
      return -1;
    }
    return -1;
  }

}
