/*
 * Finds the first element of a Vector whose no-argument getter, named by methodName, returns a
 * value equal to matchValue, and returns its index or -1. The getter is looked up by reflection on
 * the first element's class and then called on every element. String results are compared ignoring
 * case, and int or Integer results are compared by value.
 */
package com.evtario.util;

import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexFinder {
    private static Log n2bbLog = LogFactory.getLog("n2bbLog");

    public static int indexOf(Vector vector , String methodName  , Object matchValue ){
        
        // A null or empty vector, a null method name or a null match value gives -1.
        if( vector == null || vector.size() == 0 )
            return -1;

        if( methodName == null ){
            n2bbLog.error("method name is null");
            return -1;
        }

        if( matchValue == null ){
            n2bbLog.error("match value is null");
            return -1;
        }

        try
        {
            Method method = null;

            Class c = vector.elementAt(0).getClass();

            method = c.getDeclaredMethod(methodName, (Class[])null);

            String returnType = "" + method.getReturnType();

            for( int i=0 ; i < vector.size() ; i++){
                
                // Chooses the comparison from the text of the return type, e.g. "class
                // java.lang.String"; other return types match nothing.
                if( returnType.indexOf("String") >= 0 ){
                    String reqVal = (String) matchValue;
                    reqVal = reqVal.toLowerCase();
                    
                    String val = (String) method.invoke(vector.elementAt(i),(Object[])null);
                    if( val != null )
                        val = val.toLowerCase();
                    
                    if( reqVal.equals(val) )
                        return i;

                } 
                else if( returnType.indexOf("int") >= 0 || returnType.indexOf("Integer") >= 0 ){

                    int reqVal = ((Integer)matchValue).intValue();
                    
                    int val = ((Integer)method.invoke(vector.elementAt(i),(Object[])null)).intValue();
                    
                    if( reqVal == val )
                        return i;
                }                
            }            
        }
        catch( Exception e  ){
            // Any reflection or cast failure is logged and reported as not found.
            n2bbLog.error( "exception - message... "+ e.getMessage() , e);
            return -1;
        }

        return -1;
    }
}
