/*
 * Declares a Service that registers and unregisters alarm providers and returns alarms as a list
 * from a long start value, whereas providers themselves take a Calendar.
 */
package com.sysavio.workflow.monitor.core.alarm;

import com.sysavio.workflow.core.service.Service;

import java.util.List;

public interface IAlarmNotificationService extends Service
{
	public void addProvider(IAlarmNotificationProvider provider);
	public void removeProvider(IAlarmNotificationProvider provider);
	public List<AlarmNotification> getAlarms(long from);
}
