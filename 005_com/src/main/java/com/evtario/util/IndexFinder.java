package com.evtario.util;

import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexFinder {
	private static Log n2bbLog = LogFactory.getLog("n2bbLog");

	/** This utility routine examines a Vector of Objects and finds the Vector index of the Object
	 * whose property's value is set equal to a specified value.
	 * This routine is meant for a Vector of Java Beans with simple properties containing Strings or Integers.
	 * The routine arguments consist of the Vector, the method/property name, and the value to check against as follows:
	 * @param vElements - the Vector being examined for this property.
	 * @param sMethodName - the name of the property method.
	 * @param objValue - the value that corresponds to the index to be found.
	 * @return the Vector index found (if found) or index -1 (if not found).
	 */
	public static int indexOf(Vector vElements, String sMethodName, Object objValue) {
		
		if(vElements == null || vElements.size() == 0) {
			return -1;
		}
		
		if(sMethodName == null) {
			n2bbLog.error("method name is null");
			return -1;
		}
		
		if(objValue == null) {
			n2bbLog.error("match value is null");
			return -1;
		}

		try {
			// The getter is looked up once, on the first element's class. It must be declared
			// there rather than inherited, and it is then invoked on every element.
			Method method = vElements.elementAt(0).getClass().getDeclaredMethod(sMethodName, null);
			// Holds text such as "class java.lang.String" or "int", which is matched by substring
			// below.
			String sType = method.getReturnType() + "";

			for(int i=0; i<vElements.size(); i++) {
				// String values compare case-insensitively.
				if(sType.indexOf("String") >= 0) {
					String sValue = (String)objValue;
					sValue = sValue.toLowerCase();
					String sTheString = (String)method.invoke(vElements.elementAt(i), null);
					sTheString = (sTheString == null) ? null : sTheString.toLowerCase();
					if(sValue.equals(sTheString) == true) {
						return i;
					}
				}
				else if(sType.indexOf("int") >=0 || sType.indexOf("Integer") >=0) {
					int nValue = ((Integer)objValue).intValue();
					int nTheInt = ((Integer)method.invoke(vElements.elementAt(i), null)).intValue();
					if(nValue == nTheInt) {
						return i;
					}
				}
			}
			// A return type that is neither String nor int/Integer never matches.
			return -1;
		}
		catch(Exception ex) {
			n2bbLog.error("exception - message... "+ex.getMessage(), ex);
		}
		return -1;
	}
}
