package com.sysavio.neptune.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates the same way everywhere in the product.
 */
public class GlobalDateFormatUtil
{
	private GlobalDateFormatUtil()
	{
	}

	/**
	 * @param date the date, may be null.
	 * @param pattern the SimpleDateFormat pattern, such as "yyyy-MM-dd HH:mm:ss".
	 * @return the formatted date, or null for a null date.
	 */
	public static String formatDateTime(Date date, String pattern)
	{
		if (date == null)
		{
			return null;
		}
		// SimpleDateFormat is not thread-safe, so each call uses its own.
		return new SimpleDateFormat(pattern).format(date);
	}
}
