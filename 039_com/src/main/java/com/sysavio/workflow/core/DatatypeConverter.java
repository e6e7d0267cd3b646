/*
 * Converts a raw variable value to the Java form used for a Datatype, or checks that it fits that
 * type. convert starts from the input's string form and replaces it for INT, BOOLEAN, DATE and
 * LIST, only validates DURATION, and turns any failure into a TypeConversionException. The
 * three-argument overload adds the variable's name to that message.
 */
package com.sysavio.workflow.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class DatatypeConverter
{
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String TIME_FORMAT_LONG = "dd'T'HH:mm:ss";

    public static Object convert(Object input, Datatype type) throws TypeConversionException
    {
        if (input == null)
        {
            throw new IllegalArgumentException("Input cannot be null");
        }

        // Types with no case below, such as STRING, URL and FILE, return this string form
        // unchanged.
        Object ret = input.toString();

        try
        {
            // A null type throws inside the try, so it also surfaces as a TypeConversionException.
            switch (type)
            {
            case INT:
                ret = Integer.valueOf(input.toString());
                break;

            case BOOLEAN:
                // This never fails: any text other than "true", in any letter case, yields false.
                ret = Boolean.valueOf(input.toString());
                break;

            case DATE:
                ret = dateFormatterFor(DATE_FORMAT).parse(input.toString());
                break;

            case DURATION:
                // This only validates, and the returned value stays the input string. "01:30:00"
                // passes the short format and "02T01:30:00" the long one, while "25:00:00" fails
                // both because the parsers are strict.
                try
                {
                    dateFormatterFor(TIME_FORMAT).parse(input.toString());
                }
                catch (ParseException e)
                {
                    // Try long formatting
                    dateFormatterFor(TIME_FORMAT_LONG).parse(input.toString());
                }
                break;

            case LIST:
                // Make sure singleton String values becomes available as a List if expected.
                ret = toList(input);
                break;
            }
        }
        catch (Exception e)
        {
            throw new TypeConversionException("Failed to convert " + input + " to type " + type, e);
        }
        return ret;
    }

    /**
     * As {@link #convert(Object, Datatype)}, with the name of the variable in the message, so that
     * a user sees which of several values was rejected.
     */
    public static Object convert(Object input, String name, Datatype type) throws TypeConversionException
    {
        try
        {
            return convert(input, type);
        }
        catch (TypeConversionException e)
        {
            // The inner cause is kept, giving messages such as "Invalid value of count: Failed to
            // convert abc to type INT".
            throw new TypeConversionException("Invalid value of " + name + ": " + e.getMessage(), e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<?> toList(Object input)
    {
        // Non-String input is cast to ArrayList; any other type throws ClassCastException, which
        // convert wraps as a TypeConversionException.
        if (input instanceof String)
        {
            // An empty string yields a null list rather than an empty one.
            if (input.toString().isEmpty())
            {
                return null;
            }

            // "a, b ,c" becomes [a, b, c]; split drops trailing empty parts, so "a,b," gives [a,
            // b].
            String[] strings = String.class.cast(input).split(",");
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = strings[i].trim();
            }
            return new ArrayList<String>(Arrays.asList(strings));
        }
        else
        {
            // Anything else is expected to already be a list.
            return (ArrayList<String>) input;
        }
    }

    private static DateFormat dateFormatterFor(String format)
    {
        // Each call builds a new strict formatter, so no SimpleDateFormat instance is shared
        // between callers, and out-of-range fields such as hour 25 are rejected.
        DateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        return f;
    }
}
