/*
 * Lists the three severity levels an AlarmNotification can carry.
 */
package com.sysavio.workflow.monitor.core.alarm;

public enum AlarmSeverity
{
    Error,
    Warning,
    Informational
}
