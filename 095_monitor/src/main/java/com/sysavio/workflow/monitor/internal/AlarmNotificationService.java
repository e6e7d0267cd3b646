/*
 * Collects alarm notifications from a changing set of providers. getAlarms turns the millisecond
 * timestamp into a Calendar cutoff, asks each registered provider for its alarms against that
 * cutoff, and concatenates the results. Providers are registered and removed through addProvider
 * and removeProvider, and stop drops all of them.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationProvider;
import com.sysavio.workflow.monitor.core.alarm.IAlarmNotificationService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AlarmNotificationService implements IAlarmNotificationService {
	
	/**
	 * Copy-on-write set, so getAlarms iterates over a snapshot and concurrent add or remove calls
	 * don't disturb a loop in progress; a provider equal to one already held is kept only once.
	 */
	private Set<IAlarmNotificationProvider> providers = new CopyOnWriteArraySet<IAlarmNotificationProvider>();
	
	@Override
	public List<AlarmNotification> getAlarms(long timestamp) {
		Calendar dateCutoff = Calendar.getInstance();
		dateCutoff.setTimeInMillis(timestamp);
		
		List<AlarmNotification> alarms = new ArrayList<AlarmNotification>();
		for(IAlarmNotificationProvider provider: providers) {
			alarms.addAll(provider.getAlarms(dateCutoff));
		}
		
		return alarms;
	}

	public String getServiceName() {
		return "alarm-notifications";
	}

	public void start() {
	}

	public void stop() {
		// After stop, getAlarms returns an empty list until providers are added again, because
		// start registers nothing.
		providers.clear();
	}

	@Override
	public void addProvider(IAlarmNotificationProvider provider) {
		providers.add(provider);
	}

	@Override
	public void removeProvider(IAlarmNotificationProvider provider) {
		providers.remove(provider);
	}
}
