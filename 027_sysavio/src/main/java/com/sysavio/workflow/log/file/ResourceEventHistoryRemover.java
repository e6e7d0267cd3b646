/*
 * Deletes dated resource heartbeat history folders older than a retention period, as a Runnable
 * that acts only on the cluster master. Each run computes a cutoff of now minus
 * historyRetentionDays and lists the base history path from ResourceHeartBeatEventLogger. It
 * parses each child name as yyyy-MM-dd and passes folders dated before the cutoff to
 * Directories.delete.
 */
package com.sysavio.workflow.log.file;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.ServiceRegistry;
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
  private IClusterService clusterService;

  public ResourceEventHistoryRemover(int historyRetentionDays) {
    this.historyRetentionDays = historyRetentionDays;
  }

  @Override
  public void run() {
    // Non-master nodes return at once and delete nothing.
    if (!getClusterService().isMaster()) {
      return;
    }
    Calendar now = Calendar.getInstance();
    // The cutoff keeps the current time of day while folder dates parse to midnight, so with
    // retention 7 the folder for seven days back is already before the cutoff and is removed.
    now.add(Calendar.DAY_OF_YEAR, -historyRetentionDays);
    LOGGER.info("Deleting all resource event history from " + DATE_FORMAT.format(now.getTime())
        + " and earlier.");
    ResourceHeartBeatEventLogger eventLogger = new ResourceHeartBeatEventLogger();
    File resoureHistoryDir = new File(eventLogger.getBaseResourceHistoryPath());

    // sanity checks
    if (!resoureHistoryDir.isDirectory())
      return;
    File[] resourceDateDirs = resoureHistoryDir.listFiles();
    if (resourceDateDirs == null)
      return;

    for (int i = 0; i < resourceDateDirs.length; i++) {
      File dir = resourceDateDirs[i];

      int dateStartIndex = dir.toString().lastIndexOf(File.separator) + 1;
      String dirDateStr = dir.toString().substring(dateStartIndex, dir.toString().length());

      try {
        Date resourceHistoryDirDate = DATE_FORMAT.parse(dirDateStr);
        if (dir.isDirectory() && resourceHistoryDirDate.before(now.getTime())) {
          LOGGER.info("Removing resource history folder " + dir);
          Directories.delete(dir);
        }
      } catch (Exception e) {
        LOGGER.warn("Unable to delete resource history from " + dir.getAbsolutePath());
      }
    }
  }

  /**
   * Looked up from the registry on first use and cached for later runs.
   */
  private IClusterService getClusterService() {
    if (clusterService == null) {
      clusterService =
          ServiceRegistry.getDefault().lookup(IClusterService.class);
    }
    return clusterService;
  }
}
