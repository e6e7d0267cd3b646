/*
 * Static checks for the values of the tool's command-line options, each throwing
 * IllegalArgumentException with a usage message on bad input. Args calls them only for options
 * that are present. parseDate also returns the date rewritten as a full timestamp, while the other
 * checks return nothing. Pattern checks go through match, which requires the whole string to
 * match.
 */
package com.sysavio.workflow.migration.util.workorder;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArgsValidator {

	public static void validateProcessId(String processIds) {
		// Digits separated by single commas with no spaces: "1001,1002" passes, "1001, 1002"
		// fails.
		String regEx = "^\\d+(,\\d+)*$";
		if (!match(regEx, processIds)) {
			throw new IllegalArgumentException(
					"The argument to '-p' is invalid. Please follow the format <id1, id2, ...>, (e.g., 1001,1002).");
		}
		String[] processIdArray = processIds.split(",");
		try {
			for (String processId : processIdArray) {
				// The pattern accepts digit runs of any length, so each ID is parsed to reject one
				// too large for long, such as a 20-digit value.
				Long.parseLong(processId);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"The argument to '-p' is invalid. The value of processId is out of range (supported within long type).");
		}

	}
	
	public static String parseDate(String date, boolean isStartDate) {
		date = date.trim();
		String fullDatePattern = "yyyy-MM-dd HH:mm:ss";
		String fullDate = date;
		// Only a 10-character value is treated as date-only; any other length must already be in
		// the full pattern.
		if (date.length() == 10) {
			fullDate = appendToDateTime(date, isStartDate);
		}
		return formatDate(fullDatePattern, fullDate);
	}

	private static String appendToDateTime(String date, boolean isStartDate) {
		return isStartDate ? date + " 00:00:00" : date + " 23:59:59";
	}

	/**
	 * Returns true if the whole string matches the regular expression.
	 */
	private static boolean match(String regEx, String str) {
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	public static void validateStatus(String status) {
		// Single codes 2, 5 or 6 joined by commas: "2,6" passes, while "2, 6" and "3" fail.
		String regEx = "^[256](,[256])*$";
		String usageHint = "The argument to '-s' is invalid. Please follow the format <status1, status2, ...>, (e.g., 2, 5, 6). "
				+ "The status code can only apply by integer 2,5 or 6.";
		if (!match(regEx, status)) {
			throw new IllegalArgumentException(usageHint);
		}

	}

	private static String formatDate(String pattern, String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		sdf.setLenient(false);
		try {
			// Parse strictly to validate the input
			ParsePosition pos = new ParsePosition(0);
			Date parseDate = sdf.parse(dateStr, pos);
			// Parsing stops at the first character it cannot use, so comparing the index with the
			// length rejects trailing text, e.g. "2017-04-25 10:10:10x".
			if (parseDate == null || pos.getIndex() != dateStr.length()) {
				throw new IllegalArgumentException(dateStr);
			}
			// get date string with format
			return sdf.format(parseDate);
		} catch (Exception e) {
			// Both the explicit throw above and any parse error end up here as one usage message.
			throw new IllegalArgumentException(
					"The argument to '-start|-end' is invalid. Please follow yyyy-MM-dd hh:mm:ss or yyyy-MM-dd format.");
		}
	}

	public static void validateConnectionString(String args) {
		String regEx = "^(\')*jdbc:(edb|postgresql)://(dbserver|\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}):(5444|5432)/\\w+(\')*$";
		if (!match(regEx, args)) {
			throw new IllegalArgumentException(
					"The argument to '-cs' is invalid. Please follow the 'jdbc:<postgresql|edb>://<ip>:<port>/<dbName> format.'");
		}
	}

}
