package com.sysavio.workflow.util;

import com.sysavio.workflow.core.WFSInterpreter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Utility class to perform arithmetic operations on dates.
 *
 */
public class DurationUtility {
	private static final String ZERO_TIME = "00:00:00";
	private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
	/**
	 * SimpleDateFormat is not thread-safe, so an instance must not be shared across threads.
	 */
	private final SimpleDateFormat shortformat = new SimpleDateFormat("HH:mm:ss");
	private final SimpleDateFormat longformat = new SimpleDateFormat("dd'T'HH:mm:ss");
	/**
	 * Epoch millis of "00:00:00" in the default time zone. Subtracting it makes parsed times
	 * zone-independent. For example, in UTC+1 "01:00:00" parses to 0, and 0 minus -3,600,000 gives
	 * 3,600,000.
	 */
	private final long zero;
	private static final Logger logger = Logger.getLogger(DurationUtility.class);
		
	/**
	 * Class constructor.
	 */
	public DurationUtility() {
		try {
			zero = shortformat.parse(ZERO_TIME).getTime();
		} catch (ParseException e) {
			throw new Error();
		}
	}
	
	/**
	 * Adds date1 to date2.
	 * @param date1 First operand of the arithmetic add operation.
	 * @param date2 Second operand of the arithmetic add operation.
	 * @return The combined date resulting from the add operation.
	 */
	public String addDates(String date1, String date2) {
		Date date = null;
		try {
			long t1 = convertToMillis(shortformat, date1);
			long t2 = convertToMillis(shortformat, date2);
			// Adding zero back turns the duration into a local Date for formatting. The day field
			// is one more than the whole days, so 20:00:00 + 05:00:00 formats as "02T01:00:00".
			date = new Date(t1+t2+zero);
			logger.debug(date1 + " + " + date2 + " -> " + date);
		} catch (ParseException e) {
			logger.error("Failed to add dates " + date1 + ", " + date2, e);
			throw new IllegalArgumentException("Failed to add dates " + date1 + ", " + date2, e);
		}
		
		return longformat.format(date);
	}
	
	/**
	 * Multiplies the given date by the factor value.
	 * @param date1 The date operand of the arithmetic multiply operation.
	 * @param factor The value to multiply the date by.
	 * @return The multiplied date.
	 */
	public String multiplyDate(String date1, double factor) {
		Date date = null;
		try {
			long t = convertToMillis(shortformat, date1);
			// Fractional milliseconds are truncated toward zero.
			long resultMillis = (new Double(t*factor)).longValue();
			date = new Date(resultMillis + zero);
			logger.debug(date1 + " * " + factor + " -> " + date);
		} catch (ParseException e) {
			logger.error("Failed to multiply date " + date1, e);
			throw new IllegalArgumentException("Failed to multiply date " + date1, e);
		}
		
		return longformat.format(date);
	}
	
	/**
	 * Returns the given duration as a raw value of milliseconds.
	 * @param duration The duration which may be expressed in any one of the
	 * 				   possible duration formats.
	 * @param interpreter WFSInterpreter to interpret the duration text if required.
	 * @return The duration as a raw value of milliseconds.
	 */
	public long getDurationInMillis(String duration, WFSInterpreter interpreter) throws Exception {
		long time = 0;
		
		try {
			// Tries HH:mm:ss first, then dd'T'HH:mm:ss, then the interpreter.
			time = convertToMillis(shortformat, duration);
		} catch (ParseException e) {
			try {
				// For example, "02T01:00:00" parses to 25 h past zero, and adding one day gives
				// 176,400,000 ms (49 h).
				time = convertToMillis(longformat, duration) + ONE_DAY_MILLIS;
			} catch (ParseException e1) {
				// The interpreter's result must match one of the two formats, or ParseException
				// propagates.
				time = evaluateExpression(interpreter, duration);
			}
		}
		
		// The logged seconds are truncated.
		logger.debug(duration + " -> " + time/1000 + " seconds");
		
		return time;
	}
	
	private long convertToMillis(DateFormat formatter, String date) throws ParseException {
		return formatter.parse(date).getTime() - zero;
	}
	
	/**
	 * Evaluates the given expression with the interpreter and parses the result
	 * as a duration.
	 * @param interpreter WFSInterpreter to interpret the duration text.
	 * @param expression The expression to interpret into a raw millisecond duration.
	 * @return The duration in absolute milliseconds.
	 * @throws ParseException thrown when the evaluated duration is unparsable.
	 */
	private long evaluateExpression(WFSInterpreter interpreter, String expression) throws ParseException {
		long time = 0;
		// Interpret the duration portion of the string as an expression and replace it with the result
		String duration = interpreter.evaluate(expression).toString();
		
		// Parse the redefined duration again using the same shortformat and longformat parsers
		try {
			time = convertToMillis(shortformat, duration);
		} catch (ParseException e2) {
			// Unlike getDurationInMillis, this path adds no extra day for the long format.
			time = convertToMillis(longformat, duration);
		}
		
		return time;
	}
}
