/*
 * Deletes dated resource history directories that fall outside a retention window, and runs only
 * on the cluster master. It gets the base path from ResourceHeartBeatEventLogger and parses each
 * child's name as yyyy-MM-dd. Any directory dated before now minus historyRetentionDays is
 * removed. Entries that cannot be parsed or deleted are logged and skipped, so one bad entry does
 * not stop the sweep.
 */
package com.sysavio.workflow.log.file;

import com.sysavio.workflow.core.service.Cluster;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEventLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class ResourceEventHistoryRemover implements Runnable {
	
	private static final Logger LOGGER = Logger.getLogger(ResourceEventHistoryRemover.class);
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private final int historyRetentionDays;
	
	public ResourceEventHistoryRemover(final int historyRetentionDays) {
		this.historyRetentionDays = historyRetentionDays;
	}

	@Override
	public void run() {
		// Only the master node performs deletion; every other node returns at once.
		if (!Cluster.isMaster()) return;
		
		final Calendar now = Calendar.getInstance();
		// The cutoff keeps the current time of day. With retention 7, a directory named for the
		// day seven days ago parses to midnight, which is before the cutoff, so it is deleted as
		// well, matching "and earlier".
		now.add(Calendar.DAY_OF_YEAR, -historyRetentionDays);
		
		LOGGER.info("Deleting all resource event history from " + DATE_FORMAT.format(now.getTime()) + " and earlier.");
		
		final ResourceHeartBeatEventLogger eventLogger = new ResourceHeartBeatEventLogger();
		
		final File resoureHistoryDir = new File(eventLogger.getBaseResourceHistoryPath());
		
		if (!resoureHistoryDir.isDirectory()) return;
		
		final File[] resourceDateDirs = resoureHistoryDir.listFiles();
		
		if (resourceDateDirs == null) return;
		
		for (int i = 0; i < resourceDateDirs.length; i++) {
			final File dir = resourceDateDirs[i];
			final int dateStartIndex = dir.toString().lastIndexOf(File.separator) + 1;
			// Takes the text after the last separator, i.e. the entry's own name.
			final String dirDateStr = dir.toString().substring(dateStartIndex, dir.toString().length());
			try {
				final Date resourceHistoryDirDate = DATE_FORMAT.parse(dirDateStr);
				if (dir.isDirectory() && resourceHistoryDirDate.before(now.getTime())) {
					LOGGER.info("Removing resource history folder "+dir);
					Directories.delete(dir);
				}
			}catch(Exception e) {
				// A name that is not a yyyy-MM-dd date throws ParseException and lands here, as
				// does a failed delete.
				LOGGER.warn("Unable to delete resource history from " + dir.getAbsolutePath());
			}
		}
	}

}
