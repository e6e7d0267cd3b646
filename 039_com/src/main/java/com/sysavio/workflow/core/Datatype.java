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
  
}
