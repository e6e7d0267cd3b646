/*
 * Collects alarm notifications for the workflow processes held in this node's part of the
 * distributed process cache. call walks the locally stored keys, loads each process and scans its
 * tokens. The first token that matches either the process-alarm check or the manual-task check
 * against the cutoff date decides what is added, and the scan of that process then stops. Results
 * go into a HashSet, so alarms that are equal under their equals method are kept once.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedCallable;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.IDistributedCache;
import com.sysavio.workflow.driver.internal.monitor.ManualTaskAlarmNotification;
import com.sysavio.workflow.driver.internal.monitor.ProcessAlarmNotification;
import com.sysavio.workflow.monitor.core.alarm.AlarmNotification;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AlarmNotificationCallable implements DistributedCallable<Set<AlarmNotification>>, Serializable {

	private static final long serialVersionUID = 1839406027448906847L;

	/**
	 * Cutoff passed to both matchers for every token. It is set once in the constructor and
	 * serialized with the callable.
	 */
	private final Calendar dateCutoff;

	public AlarmNotificationCallable(Calendar dateCutoff) {
		this.dateCutoff = dateCutoff;
	}

	@Override
	public Set<AlarmNotification> call() throws Exception {
		Set<AlarmNotification> alarms = new HashSet<>();

		// Only need a node's cache
		IDistributedCache<WorkflowProcess> cache = getLocalCache();

		// Only keys held on this node are visited. Entries stored on other nodes are not read
		// here.
		for (Serializable key : cache.localKeySet()) {
			// Get a process
			WorkflowProcess process = cache.get(key);

			ProcessAlarmNotification processAlarmNotificationBuilder = new ProcessAlarmNotification();
			ManualTaskAlarmNotification manualTaskAlarmNotificationBuilder = new ManualTaskAlarmNotification();

			if (process == null) {
				continue;
			}
			// Check for tokens in the token tree
			for (CustomToken token : process.findAllTokens()) {
				// The process check runs before the manual-task check, so a token that satisfies
				// both yields only the process alarm.
				if (processAlarmNotificationBuilder.match(token, dateCutoff)) {
					AlarmNotification alarm = processAlarmNotificationBuilder.buildAlarm(process);
					// buildAlarm may return null. That adds nothing, but the break below still
					// ends the scan of this process.
					if (alarm != null) {
						alarms.add(alarm);
					}
					break;
				} else if (manualTaskAlarmNotificationBuilder.match(token, dateCutoff)) {
					// A manual-task match adds every alarm built for the whole process, not just
					// for this token.
					alarms.addAll(manualTaskAlarmNotificationBuilder.buildAlarmsForProcess(process));
					break;
				}
			}
		}
		return alarms;
	}

	public Object getKey() {
		return null;
	}

	/**
	 * Unchecked cast: the object registered as "Process Cache" is assumed to hold WorkflowProcess
	 * values.
	 */
	private IDistributedCache<WorkflowProcess> getLocalCache() {
		return (IDistributedCache<WorkflowProcess>) ServiceRegistry.getDefault().lookup("Process Cache");
	}
}
