/*
 * Turns watch-folder callbacks for created or updated directories into PluginChangeEvents, which
 * it sends asynchronously through the DefaultMediator singleton. Deletions and plain files produce
 * nothing. A directory is reported only when its last-modified time is later than the JVM start
 * time, so directories left unchanged since startup stay silent. Any exception is logged instead
 * of being passed back to the watcher.
 */
package com.sysavio.workflow.pluginmanager.monitor;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.watchpoint.watchfolder.core.IProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.pluginmanager.event.PluginChangeEvent;
import com.sysavio.workflow.pluginmanager.event.PluginChangeEventType;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Date;

import org.apache.log4j.Logger;

public class PluginMonitorProcess implements IProcess {

	private final static Logger LOGGER = Logger.getLogger(PluginMonitorProcess.class);
	
	public void fileCreated(FileInfo fileInfo) {
		handleChange(fileInfo, PluginChangeEventType.CREATE);
	}

	public void fileUpdated(FileInfo fileInfo) {
		handleChange(fileInfo, PluginChangeEventType.UPDATE);
	}

	public void fileDeleted(FileInfo fileInfo) {
		// Deletions are ignored
	}
	
	private void handleChange(FileInfo fileInfo, PluginChangeEventType changeType){
		String path = fileInfo.getAbsolutePath();
		
		File file = new File(path);
		// The event is stamped with the time the callback was handled, not with the file's
		// modification time.
		Date timestamp = new Date();
				
		try {
			if (file.isDirectory() ) {
				long lastModified = file.lastModified();
				RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
			    long startTime = runtime.getStartTime();
			    // Only changes made after the JVM started are reported
			    if (lastModified > startTime){
			    	sendChangeEvent(new PluginChangeEvent(this, path, changeType, timestamp));
			    }
			}
			
		} catch (Exception e) {
			LOGGER.error("Failure handling plugin " + changeType + " event for path: " + path,e);
			//ignore and continue
		}
	}
		
	private void sendChangeEvent(PluginChangeEvent event){
		DefaultMediator.getInstance().sendAsync(event);
	}

}
