package com.sysavio.workflow.core.health;

/**
 * Constants are declared in rising severity, so compareTo ranks OK below WARN below ERROR.
 */
public enum ComponentHealthStatus
{
    /** There are no outstanding issues that require any action. */
    OK,

    /** There are issues that require attention but are not major. */
    WARN,

    /** There are issues that require immediate attention. */
    ERROR,
    ;
}
