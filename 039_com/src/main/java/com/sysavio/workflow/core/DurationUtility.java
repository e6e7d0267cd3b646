/*
 * Does arithmetic on durations written as "HH:mm:ss" or "dd'T'HH:mm:ss" by parsing them as times
 * and subtracting the parse of "00:00:00", which leaves elapsed milliseconds. Sums and products
 * are turned back into a date at the same base and printed in the long form, so a result below one
 * day reads "01T...". Expression durations are first evaluated by a WFSInterpreter and then parsed
 * the same way.
 */
package com.sysavio.workflow.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DurationUtility
{
    private static final String ZERO_TIME = "00:00:00";
    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Holds the milliseconds of "00:00:00" parsed in the default time zone; subtracting it from
     * any parse with the same base date removes the epoch and zone offset.
     */
    private final long zero;

    private static final Logger LOGGER = Logger.getLogger(DurationUtility.class);

    public DurationUtility()
    {
        try
        {
            zero = shortFormat().parse(ZERO_TIME).getTime();
        }
        catch (ParseException e)
        {
            throw new Error();
        }
    }

    public String addDates(String first, String second)
    {
        Date date = null;
        try
        {
            long t1 = convertToMillis(shortFormat(), first);
            long t2 = convertToMillis(shortFormat(), second);

            // Adding zero back restores the base date before formatting. For example, "10:00:00" +
            // "20:00:00" gives 30 hours, printed as "02T06:00:00".
            date = new Date(t1 + t2 + zero);

            LOGGER.debug(first + " + " + second + " -> " + date);
        }
        catch (ParseException e)
        {
            LOGGER.error("Failed to add dates " + first + ", " + second, e);
            throw new IllegalArgumentException("Failed to add dates " + first + ", " + second, e);
        }
        return longFormat().format(date);
    }

    public String multiplyDate(String duration, double factor)
    {
        Date date = null;
        try
        {
            long t = convertToMillis(shortFormat(), duration);
            // "01:30:00" times 2 gives 10800000 ms, printed as "01T03:00:00"; any fraction of a
            // millisecond is dropped.
            long resultMillis = new Double(t * factor).longValue();

            date = new Date(resultMillis + zero);

            LOGGER.debug(duration + " * " + factor + " -> " + date);
        }
        catch (ParseException e)
        {
            LOGGER.error("Failed to multiply date " + duration, e);
            throw new IllegalArgumentException("Failed to multiply date " + duration, e);
        }
        return longFormat().format(date);
    }

    public long getDurationInMillis(String duration) throws ParseException
    {
        long time = 0;

        try
        {
            time = convertToMillis(shortFormat(), duration);
        }
        catch (ParseException e)
        {
            // A long-format day of 01 maps to the base date, and one day is then added, so
            // "01T01:00:00" gives 25 hours.
            try
            {
                // If there was a day in the duration it's a long time and we should indicate that.
                time = convertToMillis(longFormat(), duration) + ONE_DAY_MILLIS;
            }
            catch (ParseException e1)
            {
                throw e1;
            }
        }

        LOGGER.debug(duration + " -> " + (time / 1000) + " seconds");
        return time;
    }
    
    public long getDurationInMillis(String expression, WFSInterpreter interpreter) throws Exception
    {
        long time = evaluateExpression(interpreter, expression);

        LOGGER.debug(expression + " -> " + (time / 1000) + " seconds");
        return time;
    }
    
    private long convertToMillis(DateFormat formatter, String duration) throws ParseException
    {
        return formatter.parse(duration).getTime() - zero;
    }
    
    private long evaluateExpression(WFSInterpreter interpreter, String expression) throws ParseException
    {
        long time = 0;
        // Whatever the interpreter returns is read through its string form; a long-format result
        // on this path gets no added day.
        String duration = interpreter.evaluate(expression).toString();
        try
        {
            time = convertToMillis(shortFormat(), duration);
        }
        catch (ParseException e2)
        {
            // Fall back to the long format
            time = convertToMillis(longFormat(), duration);
        }
        return time;
    }

    private DateFormat shortFormat()
    {
        // A fresh instance on each call keeps these formatters unshared.
        return new SimpleDateFormat("HH:mm:ss");
    }

    private DateFormat longFormat()
    {
        return new SimpleDateFormat("dd'T'HH:mm:ss");
    }
}
