/*
 * Supplies alarm notifications as a set, given a Calendar lower bound.
 */
package com.sysavio.workflow.monitor.core.alarm;

import java.util.Calendar;
import java.util.Set;

public interface IAlarmNotificationProvider
{
    Set<AlarmNotification> getAlarms(Calendar since);
}
