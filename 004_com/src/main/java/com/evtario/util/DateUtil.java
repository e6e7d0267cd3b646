/*
 * Builds locale date formats with four-digit years, parses user-entered dates against them, and
 * moves dates by one day. parseDate uses the default locale's short format through
 * getCurrentCenturyDate, which parses strictly and shifts years below 100 into the century
 * starting at 2000. When parsing fails, the result carries a display form of the expected pattern
 * instead of a date.
 */
package com.evtario.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static DateFormat getLongYearDateFormat(Locale locale) {
		return getLongYearDateFormat(locale, false);
	}

	public static DateFormat getLongYearDateFormat(Locale locale,
			boolean addTime) {

		DateFormat dateFormat;

		// Style 3 is DateFormat.SHORT, used for both the date and the time parts.
		if (addTime)
			dateFormat = DateFormat.getDateTimeInstance(3, 3, locale);
		else
			dateFormat = DateFormat.getDateInstance(3, locale);

		if (dateFormat instanceof SimpleDateFormat) {

			String pattern = ((SimpleDateFormat) dateFormat).toPattern();
			// Widens the first run of y's, so a short pattern like M/d/yy becomes M/d/yyyy;
			// formats that are not SimpleDateFormat are returned unchanged.
			pattern = pattern.replaceFirst("y+", "yyyy");
			dateFormat = new SimpleDateFormat(pattern, locale);
		}

		return dateFormat;
	}

	public static Date getCurrentCenturyDate(Locale locale, String dateString,
			int currentCenturyStartYear) throws ParseException {

		Calendar cal = Calendar.getInstance();
		DateFormat format = getLongYearDateFormat(locale);
		format.setLenient(false);

		cal.setTime(format.parse(dateString.trim()));
		// Field 1 is Calendar.YEAR; because the pattern uses yyyy, "3/5/24" parses as year 24, and
		// adding 2000 gives 2024.
		if (cal.get(1) < 100)
			cal.add(1, currentCenturyStartYear);

		return cal.getTime();
	}

	public static String getPatternDisplayString(DateFormat dateFormat)
			throws ClassCastException {
		String pattern = ((SimpleDateFormat) dateFormat).toPattern()
				.toUpperCase();
		// The US pattern M/d/yyyy uppercases to M/D/YYYY, and this replacement pads it to
		// MM/DD/YYYY.
		pattern = pattern.replaceFirst("^M+/D+/", "MM/DD/");
		return pattern;
	}

	public static ParseDateResult parseDate(String dateString) {
		Locale locale = Locale.getDefault();
		DateFormat shortDateFormat = getLongYearDateFormat(locale);
		Date date;
		try {
			date = getCurrentCenturyDate(locale, dateString, 2000);
			return new ParseDateResult(date);
		} catch (ParseException pe) {
			String format = "";
			try {
				format = getPatternDisplayString(shortDateFormat);
			} catch (ClassCastException cce) {
			}
			return new ParseDateResult(format);
		}
	}

	public static Date getNextDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Field 6 is DAY_OF_YEAR; add carries into the next year, so Dec 31 becomes Jan 1.
		cal.add(6, 1);
		return cal.getTime();
	}

	public static Date getPreviousDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(6, -1);
		return cal.getTime();
	}

	public static class ParseDateResult {

		public Date getDate() {
			return date;
		}

		public boolean isValid() {
			return valid;
		}

		public String getPattern() {
			return pattern;
		}

		Date date;
		/**
		 * True only when built from a Date; otherwise date is null and pattern holds the expected
		 * format.
		 */
		boolean valid;
		String pattern;

		public ParseDateResult(Date date) {
			this.date = date;
			valid = true;
		}

		public ParseDateResult(String pattern) {
			valid = false;
			this.pattern = pattern;
		}
	}
}
