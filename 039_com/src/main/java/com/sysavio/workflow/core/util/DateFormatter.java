/*
 * Converts between Date objects, epoch-millisecond values and formatted strings. It builds a new
 * SimpleDateFormat on every call, because that class keeps mutable parse state and cannot safely
 * be shared between threads. Three static pattern fields drive the standard conversions, and only
 * the display pattern can be changed, through a synchronized setter. Parsing failures are handled
 * differently by each method: toDate and fromShortDate return null, convertJavascriptTimeToJava
 * returns the epoch Date(0), and toTimestamp throws ParseException.
 */
package com.sysavio.workflow.core.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class DateFormatter
{

    public static final String JAVASCRIPT_DEFAULT_PATTERN = "EEE MMM dd yyyy HH:mm:ss 'GMT'Z";

    public static final String SHORT_DATE = "yyyy-MM-dd";

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String INTERNAL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    public static final String INTERNAL_ACTION_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
    
    public static final String DATE_FORMAT_BETTER_HQL = "yyyy-mm-dd hh24:mi:ss";

    public static final String HOUR_FORMAT = "HH:mm:ss";

    public static final String LONG_HOUR_FORMAT = "dd'T'HH:mm:ss";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the l suffix makes the product a long.
     */
    public static final long MILL_SECONDS_ONE_DAY = 24 * 60 * 60 * 1000l;

    public static final String DATE_FORMAT_KEY = "global_date_format";

    public static final String TIME_FORMAT_KEY = "global_time_format";
    
    /**
     * This is the only pattern with a setter; generateActionTimeDateFormat reads it for
     * toStandardDisplayTime.
     */
    private static String standardDisplayDateFormat = DATE_TIME_FORMAT;
    
    private static String standardDateFormat = INTERNAL_DATE_FORMAT;
    
    private static String standardActionTimeFormat = INTERNAL_ACTION_TIME_FORMAT;

    private DateFormatter()
    {
    }

    /**
     * An empty or null string yields "". A non-numeric string makes Long.valueOf throw
     * NumberFormatException. The result is formatted in the JVM's default time zone.
     */
    public static String parseToDateString(String timestamp)
    {
        if (StringUtils.isEmpty(timestamp))
            return "";
        
        DateFormat dateFormat = new SimpleDateFormat(standardActionTimeFormat);
        return dateFormat.format(new Date(Long.valueOf(timestamp)));
    }
    
    public static String toStandardDate(long timestamp)
    {
        DateFormat dateFormat = new SimpleDateFormat(standardDateFormat);
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * Blank or malformed input falls back to 1 ms after the epoch, through the default of
     * Configuration.toLong.
     */
    public static String toStandardDate(String timestampString)
    {
        DateFormat dateFormat = new SimpleDateFormat(standardDateFormat);
        return dateFormat.format(new Date(Configuration.toLong(timestampString, 1L)));
    }

    public static String toStandardDate(Date date)
    {
        if (date == null)
            return "";
        
        DateFormat dateFormat = new SimpleDateFormat(standardDateFormat);
        return dateFormat.format(date);
    }

    /**
     * Format the date to a string
     * 
     * @param date
     * @return
     */
    public static String toShortDate(Date date)
    {
        return toDateString(SHORT_DATE, date);
    }
    
    public static String toStandardDisplayTime(Date date)
    {
        String dateFormat = generateActionTimeDateFormat(); 
        return toDateString(dateFormat, date);
    }
    
    /**
     * When the pattern contains an 'a' (the AM/PM marker), milliseconds are inserted after the
     * first "ss" so the marker stays last, as in "hh:mm:ss a" → "hh:mm:ss:SSS a". Otherwise ":SSS"
     * is appended, as in "yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd HH:mm:ss:SSS".
     */
    static String generateActionTimeDateFormat()
    {
        if (standardDisplayDateFormat.contains("a"))
            return StringUtils.replaceOnce(standardDisplayDateFormat, "ss", "ss:SSS");
        
        return standardDisplayDateFormat + ":SSS";
    }
    
    public static String toStandardActionTime(Date date)
    {
        return toDateString(standardActionTimeFormat, date);
    }

    /**
     * Format the date to a string
     * 
     * @param date
     * @return
     */
    public static String toDateString(String format, Date date)
    {
        // A null date yields "" rather than throwing.
        if (date == null)
            return "";
        DateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

  
    /**
     * convert a date string to a date object with the specified format
     * 
     * @param date
     * @return
     */
    public static Date toDate(String date, String pattern)
    {
        // DateFormat.parse(String) reads from the start and may ignore trailing text. A mismatch
        // yields null, so callers must check the result.
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        try
        {
            return dateFormat.parse(date);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Convert a string to date with yyyy-MM-dd format
     * 
     * @param source
     * @return
     */
    public static Date fromShortDate(String source)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatter.SHORT_DATE);
        try
        {
            return dateFormat.parse(source);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public static Date convertJavascriptTimeToJava(String javascriptdateString)
    {
        // Drops everything from the first "(" on, such as a trailing time-zone name, leaving the
        // part that JAVASCRIPT_DEFAULT_PATTERN describes.
        String dateWithZZString = StringUtils.split(javascriptdateString, "(")[0];

        // Locale.ENGLISH lets English day and month names parse whatever the JVM's default locale
        // is.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormatter.JAVASCRIPT_DEFAULT_PATTERN, Locale.ENGLISH);

        try
        {
            return dateFormat.parse(dateWithZZString);
        }
        catch (ParseException e)
        {
            // A parse failure maps to the epoch (0 ms), not null.
            return new Date(0);
        }
    }

    /**
     * This is the inverse of parseToDateString for the same action-time pattern. Text that does
     * not match throws ParseException to the caller.
     */
    public static long toTimestamp(String sourceDate) throws ParseException
    {
        DateFormat dateFormat = new SimpleDateFormat(standardActionTimeFormat);
        return dateFormat.parse(sourceDate).getTime();
    }
    
    /**
     * The field is static, so the new pattern applies to every later toStandardDisplayTime call in
     * the JVM.
     */
    public static synchronized void setStandardDisplayDateFormat(String dateFormat)
    {
        standardDisplayDateFormat = dateFormat;
    }
}
