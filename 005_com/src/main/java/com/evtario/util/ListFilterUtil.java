/*
 * Filters a list to the elements whose String getter, found by reflection from a property name,
 * matches a case-insensitive wildcard where "*" means any run of characters and "?" one character.
 * Getter lookup or call failures are logged and give an empty result or a skipped element.
 */
package com.evtario.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListFilterUtil {

	private static final Log log = LogFactory.getLog("n2bbLog");
	
	public static List wildcardFilter(List list, Class objectClass, String propertyName, String wildcardExpression) {
		
		List filteredList = new ArrayList();
		// Only * and ? are translated; other regex characters keep their meaning, so a "." matches
		// any character.
		String regularExpression = wildcardExpression.replaceAll("\\*", ".*").replaceAll("\\?", ".");

		Method method = getMethod(objectClass, propertyName);
		if (method == null)
			return filteredList;

		Pattern p = Pattern.compile(regularExpression, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher("");

		for (Object listElement : list) {
			String propertyValue = (String)getPropertyValue(method, listElement);  // assumption: getWhatever() returns String.
			if (propertyValue == null)
				continue;
		    m.reset(propertyValue);
			// matches needs the whole value to fit, so "ab*" keeps "Abc" but not "xab".
			if (m.matches())
				filteredList.add(listElement);
		}
		return filteredList;
	}

	private static Method getMethod(Class methodClass, String propertyName) {

		try {
			// "name" becomes getName; getMethod finds only public methods, inherited ones
			// included.
			String methodName = "get" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
			return methodClass.getMethod(methodName, null);
		} 
		catch (NoSuchMethodException e) {
			log.error("", e);
		}
		catch (SecurityException e) {
			log.error("", e);
		}
		return null;
	}
	
	private static Object getPropertyValue(Method method, Object listElement) {
		try {
			return method.invoke(listElement, null);
		} 
		catch (IllegalAccessException e) {
			log.error("", e);
		}
		catch (IllegalArgumentException e) {
			log.error("", e);
		}
		catch (InvocationTargetException e) {
			log.error("", e);
		}
		return null;
	}
}
