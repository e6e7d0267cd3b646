/*
 * Form bean carrying the alarm notifications to display, held as one list set by the caller.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;

import java.util.Collections;
import java.util.List;

/**
 * Holds the alarm notifications to display.
 */
public class AlarmNotificationForm extends BaseForm {
	private static final long serialVersionUID = -151428890703465042L;
	
	/**
	 * Starts as an immutable empty list, so getAlarms returns an empty list rather than null until
	 * setAlarms runs; adding to that default list would throw.
	 */
	private List<AlarmNotification> alarms=Collections.emptyList();
	
	public List<AlarmNotification> getAlarms() {
		return this.alarms;
	}
	
	public void setAlarms(List<AlarmNotification> alarms) {
		this.alarms=alarms;
	}
	
}
