package com.sysavio.workflow.pluginmanager.monitor;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.watchpoint.watchfolder.core.IProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.pluginmanager.event.PluginChangeEvent;
import com.sysavio.workflow.pluginmanager.event.PluginChangeEventType;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Handles plugin folder modifications.
 * Sends a {@link PluginChangeEventType#CREATE} event via the mediator when a plugin folder is created,
 * and a {@link PluginChangeEventType#UPDATE} event, when an existing plugin is modified, provided the
 * folder was modified after the application start time.
 * 
 */
public class PluginMonitorProcess implements IProcess {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());
	
	@Override
	public void fileCreated(FileInfo fileInfo) {
		handleChange(fileInfo, PluginChangeEventType.CREATE);
	}

	@Override
	public void fileUpdated(FileInfo fileInfo) {
		handleChange(fileInfo, PluginChangeEventType.UPDATE);
	}

	@Override
	public void fileDeleted(FileInfo fileInfo) {
		// No action.
	}

	/*
	 * Event handling method.
	 */
	private void handleChange(FileInfo fileInfo, PluginChangeEventType changeType) {
		String path = fileInfo.getAbsolutePath();
		File file = new File(path);
		Date timestamp = new Date();
		
		try {
			// Send event if the directory has been modified or created after application start time
			if (file.isDirectory()) {
				long lastModified = file.lastModified();
				long startTime = getStartTime();
				
				// A folder last modified at or before start time raises no event. If the uptime
				// lookup fails, startTime is Long.MAX_VALUE, so no event is ever sent.
				if (lastModified > startTime) {
					sendChangeEvent(new PluginChangeEvent(this, path, changeType, timestamp));
				}
			}
		} catch (Exception e) {
			// Exceptions are logged here rather than passed back to the caller.
			logger.error("Failure handling plugin " + changeType + " event for path: " + path, e);
		}
	}

	/*
	 * Application start time derived from the system MBean uptime; Long.MAX_VALUE if unavailable.
	 */
	private long getStartTime() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		long startTime = Long.MAX_VALUE;
		
		try {
			ObjectName name = new ObjectName("com.sysavio.watchpoint:type=System");
			Long uptime = (Long) server.getAttribute(name, "Uptime");
			// Example: now 10,000,000 ms and uptime 4,000 ms give a start time of 9,996,000 ms.
			startTime = System.currentTimeMillis() - uptime;
		} catch (Exception e) {
			logger.error("Failure getting application uptime.", e);
		}
		
		return startTime;
	}
	
	/*
	 * Sends an asynchronous event via the mediator.
	 */
	private void sendChangeEvent(PluginChangeEvent event) {
		// Returns without waiting for the colleagues to handle the event.
		DefaultMediator.getInstance().sendAsync(event);
	}

}
