package com.sysavio.workflow.web.util;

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
 * Utilities for the web UI
 */
public class WebUtil {
	private static final Log log = LogFactory.getLog( "n2bbLog" );
	
	public static Integer getID( HttpServletRequest request ) {
		return getInteger( request, "id" );
	}

	/**
	 * Returns null both when the parameter is absent and when it is not a number; the second case
	 * is also logged.
	 */
	public static Integer getInteger( HttpServletRequest request, String parameter ) {
		Integer intValue = null;
		String value = request.getParameter( parameter );
		try {
			if ( value != null ) intValue = new Integer( value );
		} catch ( NumberFormatException ex ) {
			log.error( "unparseable " + parameter + ": " + value );
		}

		return intValue;
	}

	public static Long getLong( HttpServletRequest request, String parameter ) {
		Long longValue = null;
		String value = request.getParameter( parameter );
		try {
			if ( value != null ) longValue = new Long( value );
		} catch ( NumberFormatException ex ) {
			log.error( "unparseable " + parameter + ": " + value );
		}

		return longValue;
	}
	
	/**
	 * Unlike getInteger, a bad entry here throws NumberFormatException instead of being skipped.
	 */
	public static int[] getIntegerArray( String[] strings ) {
		int[ ] ints = new int[ strings.length ];
		for ( int i = 0; i < strings.length; i++ ) {
			ints[ i ] = new Integer( strings[ i ] );
		}

		return ints;
	}

	public static long[] getLongArray( String[] strings ) {
		long[ ] longs = new long[ strings.length ];
		for ( int i = 0; i < strings.length; i++ ) {
			longs[ i ] = new Long( strings[ i ] );
		}

		return longs;
	}
	
	/**
	 * @param strings that contain unsigned short 
	 * @return array of shorts in the short range (-32768 thru 32767).
	 */
	public static short [] getSignedShortArray( String[] strings ) throws NumberFormatException {
		List<Short> shortList = new ArrayList<Short>();
		for ( int i = 0; i < strings.length; i++ ) {
			String s = strings[ i ];
			if ( s != null && ! s.trim().equals( "" ) ) {
				shortList.add( getSignedShort( s.trim() ) );
			}
		}
		short [] shorts = new short[ shortList.size() ];
		int i = 0;
		Iterator<Short> iterator = shortList.iterator();
		while ( iterator.hasNext() ) {
			shorts[ i++ ] = iterator.next().shortValue();
		}

		return shorts;
	}

	public static String [] getStringArray( short [] shorts ) {
		if ( shorts == null ) return new String[ 0 ];
		
		String [] strings = new String[ shorts.length ];
		for ( int i = 0; i < shorts.length; i++ ) {
			strings[ i ] = "" + shorts[ i ];
		}

		return strings;
	}

	public static String [] getStringArray( Object [] objects ) {
		if ( objects == null ) return new String[ 0 ];
		
		String [] strings = new String[ objects.length ];
		for ( int i = 0; i < objects.length; i++ ) {
			strings[ i ] = "" + objects[ i ];
		}

		return strings;
	}

	/**
	 * @return an array of String values as a short int (0-65535).
	 */
	public static String [] getUnsignedShortStringArray( Short [] shorts ) {
		if ( shorts == null ) return new String[ 0 ];
		
		String [] strings = new String[ shorts.length ];
		for ( int i = 0; i < shorts.length; i++ ) {
			strings[ i ] = "" + getUnsignedShort( shorts[ i ].shortValue() );
		}

		return strings;
	}	
	
	/**
	 * Unlike the array overloads, a null collection is not turned into an empty array.
	 */
	public static String [] getStringArray( Collection<?> collection ) {
		return getStringArray( collection.toArray( new Object[ 0 ] ) );
	}
	
	public static short [] getShortArray( Short [] shortObjects ) {
		short [] shorts = new short[ shortObjects.length ];
		for ( int i = 0; i < shortObjects.length; i++ ) {
			Short shortObject = shortObjects[ i ];
			// Null entries become 0.
			shorts[ i ] = shortObject == null ?  0 : shortObject.shortValue();
		}
		return shorts;
	}	
	
	/**
	 * Host name plus "/" plus current milliseconds. Two calls on one host within the same
	 * millisecond give the same id.
	 */
	public static String getExceptionID() {
        String exceptionId;
        try {
            exceptionId = InetAddress.getLocalHost().getHostName( );
        }
        catch( UnknownHostException ue ) {
            exceptionId = "localhost";
        }
        
        return exceptionId + "/" + System.currentTimeMillis();
	}
	
	/**
	 * Convert a short to int w. unsigned conversion.
	 */
	public static int getUnsignedShort( short s ) {
		if ( s >= 0 ) return s;
		
		return 65536 + s;
	}
	
	/**
	 * @param unsigned short in String form.
	 * @return Short that contains the signed short short. The Short will appear
	 * to be a negative number if above 32K (if the unsigned short is above 32K, 
	 * its 16th bit is the leftmost in a 16 bit short).
	 * @throws NumberFormatException - unparseable from String or greater
	 * than 65535 (the maximum unsigned short).
	 */
	public static Short getSignedShort( String s ) throws NumberFormatException {
		int i = Integer.parseInt( s );
		if ( i < 0 || i > 65535 ) throw new NumberFormatException( s );
		
		if ( i < 32767 ) return new Short( ( short ) i );
		
		return new Short( ( short ) ( i - 65536 ) );
	}
}
