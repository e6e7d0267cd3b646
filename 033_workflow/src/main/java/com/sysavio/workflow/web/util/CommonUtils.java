/*
 * Static helpers that sort a string map by value and format or parse dates with patterns read from
 * the ApplicationUI resource bundle. Each date method loads the bundle and builds its own
 * SimpleDateFormat per call, so no formatter is shared between threads.
 */
package com.sysavio.workflow.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class CommonUtils
{

	private static final Logger logger = Logger.getLogger(CommonUtils.class);

	private static final String FILE_NAME = "ApplicationUI";

	public static final String TIME_FORMAT = "timeFormat";

	public static final String DATE_FORMAT = "dateFormat";

	public static final String CHARACTER_ENCODING_PROPERTY = "characterEncoding";

	/**
	 * Returns a new LinkedHashMap ordered by value, ignoring case. The map passed in is cleared as
	 * a side effect, so callers must use the returned map. A null value throws
	 * NullPointerException in the comparator. Example: {a=beta, b=Alpha} comes back as {b=Alpha,
	 * a=beta}.
	 */
	public static Map<String, String> sort(Map<String, String> map)
	{

		Map.Entry<String, String>[] entries = new Map.Entry[map.entrySet().size()];

		entries = map.entrySet().toArray(entries);
		// sort by value in ascending, case-insensitive order
		Arrays.sort(entries, new Comparator<Map.Entry<String, String>>()
		{
			@Override
			public int compare(Map.Entry<String, String> lhs,
					Map.Entry<String, String> rhs)
			{
				String left = lhs.getValue();

				return left.toUpperCase().compareTo(
						rhs.getValue().toString().toUpperCase());

			}

		});

		logger.debug("Before Sorting ---->" + map);
		map.clear();
		map = new LinkedHashMap<String, String>();
		for (int i = 0; i < entries.length; i++)
		{
			Map.Entry<String, String> entry = entries[i];
			map.put(entry.getKey().toString(), entry.getValue().toString());
		}
		logger.debug("After Sorting---->" + map);
		return map;

	}

	public static String formatTime(Date date)
	{
		ResourceBundle rbTimeFormat = ResourceBundle.getBundle("ApplicationUI");
		String format = rbTimeFormat.getString("timeFormat");
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);

		// The pattern is read and the formatter built before this null check, so a missing
		// timeFormat key throws MissingResourceException even for a null date. A null date gives
		// "".
		if (date != null)
		{
			return dateFormat.format(date);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Returns a reference to the ResourceBundle used for Application level
	 * constants
	 * 
	 * @return - ResourceBundle - ApplicationUI Resource Bundle Object
	 */

	public synchronized static ResourceBundle getApplicationUIResourceBundle()
	{

		return ResourceBundle.getBundle(FILE_NAME);
	}

	public static String formatDate(Date date)
	{
		ResourceBundle rbTimeFormat = ResourceBundle.getBundle("ApplicationUI");
		String format = rbTimeFormat.getString("dateFormat");
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);

		// Same order as formatTime: the dateFormat key must exist even when the date is null.
		if (date != null)
		{
			return dateFormat.format(date);
		}
		else
		{
			return "";
		}
	}

	public static Date getDate(String date)
	{
		String format = getDateFormat();
		// The trimmed input must have exactly the pattern's length before strict parsing. Example:
		// with "MM/dd/yyyy", "1/5/2020" fails the length check and "02/30/2020" fails the
		// non-lenient parse. Both failures surface as RuntimeException, and a null input throws
		// NullPointerException on trim.
		if (date.trim().length() != format.length())
		{
			throw new RuntimeException("Date: " + date
					+ " is not in the format: " + format);
		}

		SimpleDateFormat df = new SimpleDateFormat(format);

		df.setLenient(false);

		try
		{
			return df.parse(date);
		}
		catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String getDateFormat()
	{
		ResourceBundle rbTimeFormat = ResourceBundle.getBundle(FILE_NAME);

		return rbTimeFormat.getString(DATE_FORMAT);

	}

	public static String getCharacterEncoding()
	{
		ResourceBundle bundle = ResourceBundle.getBundle(FILE_NAME);
		// characterEncoding must be present in ApplicationUI, or getString throws
		// MissingResourceException.
		return bundle.getString(CHARACTER_ENCODING_PROPERTY);
	}
}
