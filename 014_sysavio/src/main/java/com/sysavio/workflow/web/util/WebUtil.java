package com.sysavio.workflow.web.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebUtil { 
	
	private static final Log log = LogFactory.getLog("n2bbLog");
	
	public static Integer getID(HttpServletRequest request) {
		return getInteger(request, "id");
	}  
	
	public static Integer getInteger(HttpServletRequest request, String parameter) {
		Integer intValue = null;
		String value = request.getParameter(parameter);
		try {
			if (value != null) {
				intValue = new Integer(value);
			}
		}
		catch (NumberFormatException ex) {
			log.error("unparseable " + parameter + ": " + value);
		}
		
		return intValue;
	}
	
	public static Long getLong(HttpServletRequest request, String parameter) {
		Long longValue = null;
		String value = request.getParameter(parameter);
		try {
			if (value != null) {
				longValue = new Long(value);
			}
		}
		catch (NumberFormatException ex) {
			log.error("unparseable " + parameter + ": " + value);
		}
		
		return longValue;
	}
	
	public static int[] getIntegerArray(String[] strings) {
		int[] ints = new int[strings.length];
		for(int i=0; i<strings.length; i++) {
			ints[i] = new Integer(strings[i]).intValue();
		}
		return ints;
	}
	
	public static long[] getLongArray(String[] strings) {
		long[] longs = new long[strings.length];
		for(int i=0; i<strings.length; i++) {
			longs[i] = new Long(strings[i]).longValue();
		}
		return longs;
	}
	
	/**
	 * Converts any strings that could be parsed as a positive or negative signed number into an array of shorts.  Ignores empty strings, but will
	 * throw a NumberFormatException for strings that cannot be parsed as a number.
	 * @param strings the strings.
	 * @return the shorts.
	 */
	public static short[] getSignedShortArray(String[] strings) throws NumberFormatException {
		List<Short> shortList = new ArrayList<Short>();
		for (int i = 0; i < strings.length; i++) {
			String s = strings[i];
			if (s != null && !s.trim().equals("")) {
				shortList.add(getSignedShort(s.trim()));
			}
		}
		short[] shorts = new short[shortList.size()];
		int i = 0;
		for (Short s : shortList) {
			shorts[i++] = s.shortValue();
		}
		return shorts;
	}
	
	/**
	 * Converts the short array into a String array.
	 * @param shorts the short array.
	 * @return the String array.
	 */
	public static String[] getStringArray(short[] shorts) {
		if (shorts == null) {
			return new String[0];
		}
		String[] strings = new String[shorts.length];
		for (int i = 0; i < shorts.length; i++) {
			strings[i] = "" + shorts[i];
		}
		return strings;
	}
	
	/**
	 * Converts the object array into an array of strings.
	 */
	public static String[] getStringArray(Object[] objects) {
		if (objects == null) {
			return new String[0];
		}
		String[] strings = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			strings[i] = "" + objects[i];
		}
		return strings;
	}
	
	/**
	 * Converts the Short array into a String array with unsigned values.
	 */
	public static String[] getUnsignedShortStringArray(Short[] shorts) {
		if (shorts == null) {
			return new String[0];
		}
		String[] strings = new String[shorts.length];
		for (int i = 0; i < shorts.length; i++) {
			strings[i] = "" + getUnsignedShort(shorts[i]);
		}
		return strings;
	}
	
	/**
	 * Converts the Collection into a String array.
	 * @param collection the collection containing the values that will be the strings in the String array.
	 */
	public static String[] getStringArray(Collection<?> collection) {
		return getStringArray(collection.toArray(new Object[0]));
	}
	
	
	/**
	 * Converts the Short objects into an array of shorts; <code>null</code> elements become 0.
	 * @param shortObjects the short objects.
	 * @return the shorts.
	 */
	public static short[] getShortArray(Short[] shortObjects) {
		short[] shorts = new short[shortObjects.length];
		for (int i = 0; i < shortObjects.length; i++) {
			Short shortObject = shortObjects[i];
			shorts[i] = (shortObject == null ? (short) 0 : shortObject.shortValue());
		}
		return shorts;
	}	
	
	public static String getExceptionID() {
		String exceptionId;
		try {
			exceptionId = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException ue) {
			exceptionId = "localhost";
		}
		
		return exceptionId + "/" + System.currentTimeMillis();
	}
	
	/**
	 * Checks for a negative value, and if present maps it to the corresponding unsigned value.
	 */
	public static int getUnsignedShort(short s) {
		if (s >= 0) {
			return s;
		}
		else {
			return 0x10000 + s;
		}
	}
	
	/**
	 * Converts a String that should be parseable as an <code>int</code> into an appropriate <code>Short</code> value.  I.e.
	 * if given an integer value for an unsigned value, it will map it to a signed Short range.  
	 * @param s the String.
	 * @return the Short.
	 * @throws NumberFormatException if the string is not parseable or if the number it represents is outside of the unsigned short range.
	 */
	public static Short getSignedShort(String s) throws NumberFormatException {
		int i = Integer.parseInt(s);
		if (i < 0 || i > 0xffff) {
			throw new NumberFormatException(s);
		}
		else if (i < Short.MAX_VALUE) {
			return new Short((short) i);
		}
		else {
			return new Short((short) (i - 0x10000));
		}
	}

}
