package com.sysavio.workflow.util;

import com.sysavio.workflow.core.WFSInterpreter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The purpose of this class is to provide utility methods to convert string timeout values
 * to millisecond values with either HH:mm:ss or dd'T'HH:mm:ss formats.
 * 
 */
public class DurationUtility {
	// two main formats for durations: HH:MM:SS and dd'T'HH:MM:SS
	// durations will always get converted to milliseconds
	private final SimpleDateFormat shortformat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * SimpleDateFormat keeps parse state, so one instance must not be used by several threads at
	 * once.
	 */
	private final SimpleDateFormat longformat = new SimpleDateFormat("dd'T'HH:mm:ss");
	/**
	 * Local-time epoch value of "00:00:00". Subtracting it turns a parsed time into a duration, so
	 * "01:30:00" gives 5400000.
	 */
	private final long zero;
	private static final Logger logger = Logger.getLogger(DurationUtility.class);

	// HH:mm:ss equivalent for zero milliseconds
	private static final String ZERO_TIME = "00:00:00";
	private Long MIN_TIMEOUT;
	private static final long ONE_DAY_MILLIS = 86400000L;

	public DurationUtility() {
		// establish our zero millisecond value to base all calculations against
		try {
			zero = shortformat.parse(ZERO_TIME).getTime();
		} catch (ParseException e) {
			// Parsing the constant ZERO_TIME failing means the formats are unusable, so
			// construction aborts.
			throw new Error();
		}

		try {
			// process.timeout is in seconds, so "300" gives 300000. A missing or non-numeric value
			// falls back to 120000 ms.
			String value = (String) ApplicationProperties.getInstance().get("process.timeout");
			this.MIN_TIMEOUT = Long.parseLong(value) * 1000;
		} catch (Exception e) {
			this.MIN_TIMEOUT = new Long(2 * 60 * 1000); // Milliseconds: Default 2 minutes
		}
		logger.debug("Min timeout is " + this.MIN_TIMEOUT);
	}

	/**
	 * Adds two duration strings in HH:mm:ss format.
	 * 
	 * @param duration1
	 *            String value to add
	 * @param duration2
	 *            String value to add
	 * @return String representation of the addition operation in dd'T'HH:mm:ss format
	 */
	public String addDates(String duration1, String duration2) {
		Date date = null;
		try {
			long t1 = convertToMillis(shortformat, duration1);
			long t2 = convertToMillis(shortformat, duration2);

			// Adding zero back turns the duration into a date for longformat. dd counts from day
			// 1, so 20:00:00 + 06:00:00 = 26 h prints as "02T02:00:00".
			date = new Date(t1 + t2 + zero);
			logger.debug(duration1 + " + " + duration2 + " -> " + date);
		} catch (ParseException e) {
			logger.error("Failed to add dates " + duration1 + ", " + duration2, e);
			throw new IllegalArgumentException("Failed to add dates " + duration1 + ", " + duration2, e);
		}

		return longformat.format(date);
	}

	/**
	 * Multiplies the duration string (in HH:mm:ss format) with a double number
	 * 
	 * @param duration
	 *            String value to multiply
	 * @param factor
	 *            double value to multiply the String value with
	 * @return String representation of the multiplication in dd'T'HH:mm:ss format
	 */
	public String multiplyDate(String duration, double factor) {
		Date date = null;
		try {
			long t = convertToMillis(shortformat, duration);
			// Conversion to long truncates toward zero, dropping fractional milliseconds.
			long resultMillis = (new Double(t * factor)).longValue();

			date = new Date(resultMillis + zero);
			logger.debug(duration + " * " + factor + " -> " + date);
		} catch (ParseException e) {
			logger.error("Failed to multiply date " + duration, e);
			throw new IllegalArgumentException("Failed to multiply date " + duration, e);
		}
		return longformat.format(date);
	}

	/**
	 * Converts the string value to millisecond form. The value is parsed in
	 * the HH:mm:ss format first, then in the dd'T'HH:mm:ss format. If the
	 * string value is not in either of these formats, it evaluates the string
	 * expression for the duration. Results below the minimum timeout are
	 * raised to the minimum timeout.
	 * 
	 * @param duration
	 *            String duration value in either HH:mm:ss or dd'T'HH:mm:ss
	 *            formats or a duration expression
	 * @param interpreter
	 *            interpreter used in the case of the duration value being an
	 *            expression
	 * @return Milliseconds value of the string duration value
	 * @throws Exception
	 *             if the string value cannot be converted to a duration value
	 *             in millis in either of the formats.
	 */
	public long getDurationInMillis(String duration, WFSInterpreter interpreter) throws Exception {
		long time = 0;
		try {
			// Parsing is lenient, so "90:00:00" gives 90 hours.
			time = convertToMillis(shortformat, duration);
		} catch (ParseException e) {
			try {
				// A dd of "01" parses to zero, so one day is added. "01T00:00:00" gives 86400000
				// and "01T02:00:00" gives 93600000.
				time = convertToMillis(longformat, duration) + ONE_DAY_MILLIS;
			} catch (ParseException e1) {
				// The interpreter is used only when both formats fail, and its result must itself
				// match one of them.
				time = evaluateExpression(interpreter, duration);
			}
		}
		logger.debug(duration + " -> " + time / 1000 + " seconds");
		// Results below MIN_TIMEOUT, including zero, are raised to it. With the default,
		// "00:00:30" becomes 120000.
		time = (time < MIN_TIMEOUT) ? MIN_TIMEOUT : time;
		return time;
	}

	private long convertToMillis(DateFormat formatter, String duration) throws ParseException {
		return formatter.parse(duration).getTime() - zero;
	}

	private long evaluateExpression(WFSInterpreter interpreter, String expression)
			throws ParseException {
		long time = 0;
		String duration = interpreter.evaluate(expression).toString();
		try {
			time = convertToMillis(shortformat, duration);
		} catch (ParseException e2) {
			// Unlike the direct path in getDurationInMillis, an evaluated dd'T'HH:mm:ss result
			// gets no extra day added.
			time = convertToMillis(longformat, duration);
		}
		return time;
	}
}
