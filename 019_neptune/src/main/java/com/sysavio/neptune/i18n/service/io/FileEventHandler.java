package com.sysavio.neptune.i18n.service.io;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Handles the changes of the i18n bundle files found by FileResourceWatcher: the cached resource
 * bundles are dropped so that the next lookup reads the changed files.
 */
public class FileEventHandler {

  private final Logger logger = Logger.getLogger(FileEventHandler.class);

  public void handleEvent(WatchEvent<?> event) {
    Path file = (Path) event.context();
    logger.info("Resource bundle file " + file + " changed (" + event.kind().name() + "), reloading bundles");
    ResourceBundle.clearCache(Thread.currentThread().getContextClassLoader());
    ResourceBundle.clearCache(FileEventHandler.class.getClassLoader());
  }
}
