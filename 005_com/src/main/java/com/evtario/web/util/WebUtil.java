package com.evtario.web.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common utilities shared by many actions.
 */
public class WebUtil
{
  private static final Log log = LogFactory.getLog("n2bbLog");

  /**
   * This method examines the current request object, pulls
   * the 'id' parameter, and (if available) returns the id.
   * @param   request     The current user request
   * @return  Integer     database ID, or null if not found
   */
  public static Integer getID(HttpServletRequest request)
  {
	return getInteger(request, "id");
  }
  
  /**
   * Returns the Integer value of the request parameter
   * @param   request     The current user request
   * @param   param       The name of the parameter to use
   * @return  Integer      the value, or null if not found
   */
  public static Integer getInteger(HttpServletRequest request, String param)
  {
	// Both a missing parameter and an unparseable one give null, for example "12a"; only the
	// unparseable case is logged.
	Integer integer = null;
	String value = request.getParameter(param);

	try {
		if (value != null) {
			integer = new Integer(value);
		}
	} catch (NumberFormatException nfe) {
		log.error("unparseable " + param + ": " + value);
	}
	return integer;
  }
  
  /**
   * Returns the Long value of the request parameter
   * @param   request     The current user request
   * @param   param       The name of the parameter to use
   * @return  Long      the value, or null if not found
   */
  public static Long getLong(HttpServletRequest request, String param)
  {
	Long integer = null;
	String value = request.getParameter(param);

	try {
		if (value != null) {
			integer = new Long(value);
		}
	} catch (NumberFormatException nfe) {
		log.error("unparseable " + param + ": " + value);
	}
	return integer;
  }

  /**
   * Any entry that is not a valid int, including null or blank, throws NumberFormatException;
   * blank entries are not skipped as in getSignedShortArray.
   */
  public static int[] getIntegerArray(String[] values)
  {
  	int[] integerArray = new int[values.length];
  	
	for (int i = 0; i < values.length; i++)
	{
		integerArray[i] = new Integer(values[i]).intValue();
	}
	return integerArray;
  }
  
  public static long[] getLongArray(String[] values)
  {
  	long[] longArray = new long[values.length];
  	
	for (int i = 0; i < values.length; i++)
	{
		longArray[i] = new Long(values[i]).longValue();
	}
	return longArray;
  }
  
  /**
   * Returns a short[] from a String[], with given signed numbers
   */
  public static short[] getSignedShortArray(String[] values) throws NumberFormatException
  {
  	// Null and blank entries are skipped, so the result can be shorter than the input; entries are
  	// trimmed, so " 5 " gives 5.
  	List shortList = new ArrayList();
  	
	for (int i = 0; i < values.length; i++)
	{
		String s = values[i];
		if (s == null || s.trim().equals(""))
			continue;
		Short sh = getSignedShort(s.trim());
		shortList.add(sh);
	}
	short[] ret = new short[shortList.size()];
	int i = 0;
	for (Iterator it = shortList.iterator(); it.hasNext();) {
		Short next = (Short) it.next();
		ret[i++] = next.shortValue();
	}
	return ret;
  }
  
  /**
   * Returns a String[] from a short[]
   */
  public static String[] getStringArray(short[] values)
  {
  	if (values == null) return new String[0];
  	String[]  strings = new String[values.length];
  	
	for (int i = 0; i < values.length; i++)
	{
		strings[i] = values[i] + "";
	}
	return strings;
  }
  
  /**
   * Returns a String[] from a Object[], using an Object normal "toString"
   */
  public static String[] getStringArray(Object[] values)
  {
  	if (values == null) return new String[0];
  	String[]  strings = new String[values.length];
  	
	for (int i = 0; i < values.length; i++)
	{
		// Concatenation turns a null element into the text "null" rather than throwing.
		strings[i] = values[i] + "";
	}
	return strings;
  }
  
  /**
   * Returns a String[] of unsigned shorts from a Short[] 
   */
  public static String[] getUnsignedShortStringArray(Short[] values)
  {
  	if (values == null) return new String[0];
  	String[]  strings = new String[values.length];
  	
	for (int i = 0; i < values.length; i++)
	{
		// Each value is shown unsigned, for example -1 gives "65535"; a null element throws
		// NullPointerException.
		strings[i] = getUnsignedShort(values[i].shortValue())+ "";
	}
	return strings;
  }
  
  /**
   * Returns a String[] from a Collection, using an Object normal "toString"
   */
  public static String[] getStringArray(Collection values)
  {
  	return getStringArray(values.toArray(new Object[0]));
  }
  
  
  public static short[] getShortArray( Short[] values )
  {
  	
	short[] shortArray = new short[values.length];
	
	for (int i = 0; i < values.length; i++)
	{
		Short s = values[i];
		// Null elements become 0.
		shortArray[ i ] = s == null  ?  0  :  s.shortValue();
	}
	return shortArray;
  }
  

  /**
  * Generates an id from the local host name and the current time
  */
  public static String getExceptionID()
  {
      String hostName;
      try
      {
          hostName = (InetAddress.getLocalHost()).getHostName();
      }
      catch (UnknownHostException ue)
      {
          hostName = "localhost";
      }
      return hostName + "/" + System.currentTimeMillis();
  }

  /**
   * Maps the signed range onto 0..65535: -1 gives 65535, and -32768 gives 32768.
   */
  public static int getUnsignedShort(short signedShort) {
	if(signedShort >=0 ) return signedShort;
	else return 65536+signedShort;
  }

  /**
   * Inverse of getUnsignedShort. It accepts 0..65535 and wraps values above the signed range, so
   * 65535 gives -1 and 40000 gives -25536. Negative or larger input throws NumberFormatException.
   */
  public static Short getSignedShort(String signedShort) throws NumberFormatException 
  {
	int integer = Integer.parseInt(signedShort);
	if(integer >=0 && integer <= 0xFFFF){
		if(integer < 0x7FFF){
			return new Short((short)integer);
		} else {
			return new Short((short)(integer - 65536));
		}
	} else throw new NumberFormatException(signedShort);
  }
}
