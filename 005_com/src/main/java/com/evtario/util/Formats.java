/*
 * Formats and parses display values: run times as hh:mm:ss, byte counts scaled by powers of 1024,
 * prices held as integer cents, and truncated strings. isValidPrice just tries getCents, so both
 * accept the same input. Number output follows the default locale.
 */
package com.evtario.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.StringTokenizer;

public class Formats {

	private static final double kilo = 1024.0;
	private static final double mega = kilo * kilo;
	private static final double giga = kilo * kilo * kilo;
	
	public static String getRunTime(Long lRunTimeSeconds) {
		if (lRunTimeSeconds == null) return "";
		return getRunTime(lRunTimeSeconds.longValue());
	}

	public static String getRunTime(long lRunTimeSeconds) {
		DecimalFormat df = new DecimalFormat("00");
		// Example: 3725 seconds gives 1 hour, (3725 - 3600) / 60 = 2 minutes and 5 seconds, so
		// "01:02:05".
		int nHours = (int)lRunTimeSeconds / 3600;
		int nMinutes = (int)(lRunTimeSeconds - (nHours * 3600) ) / 60;
		int nSeconds = (int)lRunTimeSeconds % 60;
		
		StringBuilder sbReturn = new StringBuilder();
		sbReturn.append( df.format(nHours) );
		sbReturn.append(":");
		sbReturn.append( df.format(nMinutes) );
		sbReturn.append(":");
		sbReturn.append( df.format(nSeconds) );
		return sbReturn.toString();
	}

	public static long getRunTimeSeconds(String sRunTime, boolean bHoursMinutesOnly) throws RuntimeException {
		StringTokenizer st = new StringTokenizer(sRunTime, ":");
		// StringTokenizer skips empty tokens, so "" is rejected here and "1::5" counts as two
		// tokens.
		if( st.countTokens() > 3 || st.countTokens() < 1 ) throw new RuntimeException ("bad runtime format");
		
		long lHours = 0;
		long lMinutes = 0;
		long lSeconds = 0;
				
		if( bHoursMinutesOnly ) {
			// simple enough... just get the hh:mm
			lHours = Long.parseLong(st.nextToken());	// may throw NumberFormatException
			lMinutes = Long.parseLong(st.nextToken());	// may throw NumberFormatException
		} else {
			// initialized to 0 so we can just account for what we have
			if(st.countTokens() == 3) lHours = Long.parseLong(st.nextToken());	// may throw NumberFormatException
			// countTokens counts only unread tokens, so the checks cascade: "1:02:05" gives 3725,
			// while "2:30" skips hours and gives 150.
			if(st.countTokens() == 2) lMinutes = Long.parseLong(st.nextToken());	// may throw NumberFormatException
			if(st.countTokens() == 1) lSeconds = Long.parseLong(st.nextToken());	// may throw NumberFormatException
		}
		
		long lTime = (lHours*3600) + (lMinutes*60) + lSeconds;
		return lTime;
	}

	// truncate long strings, appending "..."
	public static String getTruncated(String s, int nMaxLength) {
		String sReturn = s;

		// Null comes back as null; a longer string comes back as nMaxLength characters plus three
		// dots.
		if (s != null && s.length() > nMaxLength) {
			sReturn = s.substring(0,nMaxLength) + "...";
		}

		return sReturn;
	}

	public static String getFileSize(long lFileSize) {
		String sReturn = null;

		// Thresholds are powers of 1024: 500 gives "500 bytes", 1536 gives "1.5 KB", 1048576 gives
		// "1 MB".
		if(lFileSize < kilo)
			sReturn = lFileSize + " bytes";
		else if (lFileSize < mega)
			sReturn = formatFileSize((double)lFileSize / kilo) + " KB";
		else if (lFileSize < giga)
			sReturn = formatFileSize((double)lFileSize / mega) + " MB";
		else
			sReturn = formatFileSize((double)lFileSize / giga) + " GB";

		return sReturn;
	}

	private static String formatFileSize(double dFileSize) {
		// Fewer decimals as the value grows: 1.536 gives "1.54", 15.36 gives "15.4", 153.6 gives
		// "154".
		int nDigits = 2;
		if (dFileSize >= 10 && dFileSize < 100)
			nDigits = 1;
		else if (dFileSize >= 100)
			nDigits = 0;

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(nDigits);

		return nf.format(dFileSize);
	}

	/**
	 * A leading "$" is optional, so "$1.99" gives 199. The double value is rounded to the nearest
	 * cent.
	 */
	public static int getCents(String sPrice) throws NumberFormatException {
		if( sPrice.startsWith("$") ) { sPrice = sPrice.substring(1); }
		// Rounding rather than casting matters, since 0.29 * 100 is 28.999999999999996 in double
		// arithmetic and would truncate to 28.
		return (int) Math.round(Double.parseDouble(sPrice) * 100);
	}

	public static String getDollarsCents(int nPennies) {
		NumberFormat df = getPriceFormat();
		// 199 pennies becomes "1.99" and 500 becomes "5.00"; separators follow the default locale.
		double dPrice = nPennies/100.0;
		String sPrice = df.format(dPrice);
	    return sPrice;
	}

	private static NumberFormat getPriceFormat() {
		NumberFormat df = NumberFormat.getInstance();
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		return df;
	}
	
	public static boolean isValidPrice(String sPrice) {
		try {
			getCents(sPrice);
			return true;
		} catch( NumberFormatException nfe ) {
			return false;
		}
	}
}
