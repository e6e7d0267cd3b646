/*
 * Builds locale short date formats with a four-digit year and parses typed dates with them,
 * shifting two-digit years into a given century. parseDate wraps the outcome in a ParseDateResult
 * holding the date or, on failure, a readable form of the expected pattern. The remaining helpers
 * step a Date one calendar day forward or back.
 */
package com.evtario.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static DateFormat getLongYearDateFormat(Locale loc) {
		return getLongYearDateFormat(loc, false);
	}

	public static DateFormat getLongYearDateFormat(Locale loc, boolean showTime) {
		DateFormat df = null; 

		if (showTime)
			df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, loc);
		else
			df = DateFormat.getDateInstance(DateFormat.SHORT, loc);
		
		if( df instanceof SimpleDateFormat ) {
			String pattern = ((SimpleDateFormat)df).toPattern();
			// widen the year field of the short pattern to four digits
			pattern = pattern.replaceFirst("y+", "yyyy");
			// For example, "M/d/yy" becomes "M/d/yyyy"; a DateFormat that is not a
			// SimpleDateFormat is returned as is.
			df = new SimpleDateFormat(pattern, loc);
		}

		return df;
	}

	public static Date getCurrentCenturyDate( Locale loc, String sDate, int nCentury ) throws ParseException {
		Calendar cal = Calendar.getInstance();
		DateFormat dateFormat = getLongYearDateFormat(loc);
		dateFormat.setLenient(false);
		// With four year letters SimpleDateFormat takes the year literally, so "1/2/24" parses to
		// year 24 and the step below makes it 2024 for a century of 2000; strict parsing rejects
		// values such as month 13.
		Date date = dateFormat.parse(sDate.trim());
		cal.setTime(date);

		// a two digit year is moved into the given century
		if ( cal.get(Calendar.YEAR) < 100 ) cal.add(Calendar.YEAR, nCentury);

		return cal.getTime();
	}

	/**
	 * Holds either a valid date or, when invalid, the pattern to show the user; the other field
	 * stays null.
	 */
	public static class ParseDateResult {
		Date date;
		boolean valid;
		String pattern;

		public ParseDateResult(Date date) {
			this.date = date;
			this.valid = true;
		}
		public ParseDateResult(String pattern) {
			this.valid = false;
			this.pattern = pattern;
		}
		public Date getDate() { return date;}
		public boolean isValid() { return valid;}
		public String getPattern() { return pattern;}
	}

	public static String getPatternDisplayString(DateFormat df) throws ClassCastException {
		String sReturn = ((SimpleDateFormat)df).toPattern().toUpperCase();	// might throw ClassCastException
		
		sReturn = sReturn.replaceFirst("^M+/D+/", "MM/DD/"); // show two-digit month and day
		
		return sReturn;
	}
	
	public static ParseDateResult parseDate(String sDate) {
		Locale loc = Locale.getDefault();
		DateFormat df = getLongYearDateFormat(loc);
		try {
			Date dReturn = DateUtil.getCurrentCenturyDate(loc, sDate, 2000);
			return new ParseDateResult(dReturn);
		} catch( ParseException e) {
			String sTmp = "";
			try {
				// On failure the expected pattern, e.g. "M/d/yyyy" shown as "MM/DD/YYYY", goes
				// back to the caller; it stays empty when the format is not a SimpleDateFormat.
				sTmp = getPatternDisplayString(df);	// might throw ClassCastException
			} catch( ClassCastException ce) {}
			return new ParseDateResult( sTmp );
		}
	}
	
	public static Date getNextDay( Date originalDate ) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(originalDate);
		cal.add(Calendar.DAY_OF_YEAR, 1);	// bump the day forwards by one day
		return cal.getTime();
	}

	public static Date getPreviousDay( Date originalDate ) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(originalDate);
		cal.add(Calendar.DAY_OF_YEAR, -1);	// bump the day backwards by one day
		return cal.getTime();
	}

}
