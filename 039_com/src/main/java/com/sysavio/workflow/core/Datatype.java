package com.sysavio.workflow.core;

/**
 * The type of a datatype.
 * 
 * <ul>
 * <li><code>INVALID</code> represets an unknown type.
 * <li><code>INT</code> represets an integer.
 * <li><code>STRING</code> represets a String.
 * </ul>
 */
public enum Datatype
{
    /**
     * Types without a case in DatatypeConverter, such as FILE or URL, come back from it as
     * strings.
     */
    INVALID,
    INT,
    STRING,
    BOOLEAN,
    DATE,
    FILE,
    @Deprecated
    DESTINATION,
    DURATION,
    URL,  
    LIST;

    /**
     * True when the value of a typed variable is a script expression evaluated at run time, such
     * as "now() + 2", rather than a literal of the type: it names a variable or calls a method.
     * A duration literal may hold the day separator, as in "02T01:30:00".
     */
    public static boolean isExpression(String value, Datatype type)
    {
        if (value == null || type == STRING || type == LIST)
        {
            return false;
        }
        String literal = type == DURATION ? value.replaceFirst("^(\\d+)T", "$1") : value;
        return literal.matches("(?s).*[A-Za-z_$(].*");
    }
  
}
