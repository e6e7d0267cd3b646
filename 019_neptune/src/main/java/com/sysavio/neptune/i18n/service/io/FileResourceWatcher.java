/*
 * Polls the configured folders for changed resource bundle files and passes create, modify and
 * delete events to a FileEventHandler. start records the last-modified times of the matching files
 * directly inside each folder. It then runs a loop on a single-thread executor that rescans,
 * compares the new times with the cached ones, updates the cache, hands each difference to the
 * handler as an Event and sleeps. The sleep grows by one scan interval after each quiet scan and
 * falls back to one interval after a change or on reaching the cap. stop interrupts the loop and
 * shuts the executor down, and a later start takes a new snapshot on a new executor.
 */
package com.sysavio.neptune.i18n.service.io;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sysavio.neptune.i18n.service.bundle.ResourceBundleFileNameHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/** Listen to the file change event and trigger event handler */
public class FileResourceWatcher {

  private final Logger logger = Logger.getLogger(FileResourceWatcher.class);

  // Executor running the scan loop.
  private ExecutorService threadPoolExecutor;
  /**
   * Receives every event on the scan thread; an exception it throws is logged and the remaining
   * events are still handled.
   */
  private final FileEventHandler resourceEventHandler;
  private final List<String> watchPaths;
  /**
   * volatile so isStarted, which is not synchronized, sees changes made by start and stop on other
   * threads.
   */
  private volatile boolean started;
  private Future<?> future;
  /**
   * Last-modified time per file from the previous scan; written by start before the loop is
   * submitted and afterwards only by the scan thread.
   */
  private Map<Path, FileTime> cachedFilesModifiedTimeMap;
  private static final long DEFAULT_FOLDER_SCAN_INTERVAL_MILLSECS = 30 * 1000;
  private static final int MAX_DELAY_SCAN_COUNTER = 10;
  /**
   * Number of scans since the last change; multiplied by folderScanIntervalMillSecs to give the
   * next sleep.
   */
  private long noFileChangeCounter;
  private final long folderScanIntervalMillSecs;
  private final int maxDelayScanCounter;

  /**
   * With these defaults the sleep after a change is 30 s and rises by 30 s per quiet scan up to
   * 330 s before falling back to 30 s.
   */
  public FileResourceWatcher(List<String> paths) {
    this(
        paths, Executors.newSingleThreadExecutor(), new FileEventHandler(),
        DEFAULT_FOLDER_SCAN_INTERVAL_MILLSECS,
        MAX_DELAY_SCAN_COUNTER);
  }

  /**
   * Lets the executor, handler, scan interval and back-off cap be supplied; neither the executor
   * nor the handler is checked for null.
   */
  FileResourceWatcher(List<String> paths,
                      ExecutorService threapPoolExecutor,
                      FileEventHandler eventHandler,
                      long scanInterval,
                      int maxDelayScanCounter) {
    this.threadPoolExecutor = threapPoolExecutor;
    this.resourceEventHandler = eventHandler;
    // Only the list itself is checked; a null entry in it would fail later in Paths.get.
    if (paths == null) {
      throw new IllegalArgumentException("Watch paths can be null");
    }
    this.watchPaths = paths;
    this.folderScanIntervalMillSecs = scanInterval;
    this.maxDelayScanCounter = maxDelayScanCounter;
  }

  private void initFilesModifiedTimeMapCache() {

    logger.debug("Scan file from watch paths ");
    cachedFilesModifiedTimeMap = getFileModifiedTimeMap();
  }

  private Map<Path, FileTime> getFileModifiedTimeMap() {

    Map<Path, FileTime> fileModifiedTimeMap = Maps.newHashMap();

    // A folder listed twice yields the same keys, so putAll keeps each file only once.
    for (String pathString : watchPaths) {
      Path scanPath = Paths.get(pathString);
      fileModifiedTimeMap.putAll(getFilesModifiedTimeUnderPath(scanPath));
    }
    return fileModifiedTimeMap;
  }

  /**
   * A missing path or a plain file gives an empty map rather than an error, so such a path
   * contributes nothing.
   */
  private Map<Path, FileTime> getFilesModifiedTimeUnderPath(Path scanPath) {

    logger.debug("Scan files from path:" + scanPath);
    Map<Path, FileTime> modifiedMap = Maps.newHashMap();

    // Nothing to scan unless the path is a directory.
    if (!scanPath.toFile().isDirectory()) {
      return modifiedMap;
    }

    // A file whose time cannot be read is left out, so a rescan reports it as deleted and, once it
    // is readable again, as created.
    for (Path path : listFiles(scanPath)) {
      try {
        modifiedMap.put(path, Files.getLastModifiedTime(path));
      } catch (IOException e) {
        logger.warn("Failed to get file's modified time:" + path, e);
      }

    }
    return modifiedMap;
  }

  /**
   * List file under path.
   */
  public List<Path> listFiles(Path scanPath) {

    List<Path> filesUnderPaths = Lists.newArrayList();
    // Lists only the direct entries of the folder, not the contents of subfolders, and keeps only
    // those that pass getFilter.
    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(scanPath, getFilter())) {

      for (Path path : directoryStream) {
        logger.debug("Adding file " + path.toString() + " to list");
        filesUnderPaths.add(path);
      }
    } catch (IOException e) {

      // The list stays empty or partial, so the files of an unreadable folder drop out of that
      // scan and show up as deleted, then return as created on a later successful scan.
      logger.debug("Can't access file under folder :" + scanPath + " ", e);
      //retry later
    } catch (Exception ex) {
      logger.debug("Scan folder failed ", ex);

    }
    return filesUnderPaths;
  }

  /**
   * Accepts regular entries whose names pass ResourceBundleFileNameHelper.validateFileName,
   * rejecting folders and swap files first.
   */
  private DirectoryStream.Filter<Path> getFilter() {
    return file -> {
      if (Files.isDirectory(file)) {
        logger.debug("file " + file.toString() + " is a folder");
        return false;
      }

      // vi may leave *.swp temp files in the folder.
      if (file.getFileName().toString().endsWith(".swp")) {
        logger.debug("file " + file.toString() + " is a swp file");
        return false;
      }

      return ResourceBundleFileNameHelper.validateFileName(file.getFileName().toString());
    };
  }

  /**
   * Compares one rescan with the cache and returns true when at least one event was produced,
   * which the loop uses to reset the back-off.
   */
  private boolean scanPathsForChange() {

    logger.debug("Scan file from watch paths ");

    Map<Path, FileTime> latestFileModifiedTimeMap = getFileModifiedTimeMap();
    List<WatchEvent<Path>> events = Lists.newArrayList();

    logger.debug("latestChangeMap size : " + latestFileModifiedTimeMap.size());
    logger.debug("cachedFilesModifiedTimeMap size : " + cachedFilesModifiedTimeMap.size());

    // These Guava sets are live views over both key sets, so changes to the cache during the loops
    // below change what they contain.
    Set<Path> filesMightBeModified =
        Sets.intersection(latestFileModifiedTimeMap.keySet(),
            cachedFilesModifiedTimeMap.keySet());
    Set<Path> fileCreated =
        Sets.difference(latestFileModifiedTimeMap.keySet(),
            cachedFilesModifiedTimeMap.keySet());
    Set<Path> fileDeleted =
        Sets.difference(cachedFilesModifiedTimeMap.keySet(),
            latestFileModifiedTimeMap.keySet());

    // The cache is updated for each modified file so the same change is not reported again on the
    // next scan.
    for (Path p : filesMightBeModified) {
      if (isFileModified(latestFileModifiedTimeMap, p)) {

        logger.debug("detected file modified : " + p);
        events.add(new FileResourceWatcher.Event(StandardWatchEventKinds.ENTRY_MODIFY, p));
        cachedFilesModifiedTimeMap.put(p, latestFileModifiedTimeMap.get(p));
      }
    }

    // New files enter the cache with their current time, so the next scan compares against that
    // time.
    for (Path p : fileCreated) {
      logger.debug("detected file created : " + p);
      events.add(new FileResourceWatcher.Event(StandardWatchEventKinds.ENTRY_CREATE, p));
      cachedFilesModifiedTimeMap.put(p, latestFileModifiedTimeMap.get(p));
    }
    List<Path> deletePaths = Lists.newArrayList();
    for (Path p : fileDeleted) {
      logger.debug("detected file delete : " + p);
      events.add(new FileResourceWatcher.Event(StandardWatchEventKinds.ENTRY_DELETE, p));
      deletePaths.add(p);
    }
    //do not remove key and set in the same Iterator, it will cause ConcurrentModificationException
    deletePaths.forEach(p -> {FileTime time = cachedFilesModifiedTimeMap.remove(p);});

    logger.debug(events.size() + " events generated ");
    // Events are handled in list order: modifications, then creations, then deletions.
    for (WatchEvent<?> event : events) {
      try {
        logger.debug(
            "handling event type:" + event.kind() + " for path " + ((Path) event.context())
                .toString());
        resourceEventHandler.handleEvent(event);
      } catch (Exception e) {
        logger.error("handle event " +
                         event
                         + " failed, continue to the next event", e);
      }
    }
    return !events.isEmpty();
  }

  private boolean isFileModified(Map<Path, FileTime> latestFileModifiedTimeMap,
                                 Path p) {

    // Only a strictly newer time counts: a file replaced by one whose time is a second older than
    // the cached time is not reported as modified.
    return latestFileModifiedTimeMap.get(p).compareTo(cachedFilesModifiedTimeMap.get(p)) > 0;
  }

  /**
   * Synchronized with stop, so a second start while running returns at once; the snapshot is taken
   * before the loop starts, so files already present are not reported as created.
   */
  public synchronized void start() {
    if (started) {
      return;
    }

    initFilesModifiedTimeMapCache();
    // stop shuts the executor down, and a shut-down executor rejects submit, so a restart needs a
    // fresh one.
    if (threadPoolExecutor.isShutdown()) {
      threadPoolExecutor = Executors.newSingleThreadExecutor();
    }
    future = threadPoolExecutor.submit(() -> {
      // Thread.interrupted clears the flag as it reads it; the catch below sets it again so this
      // check sees the interruption and ends the loop.
      while (!Thread.interrupted()) {
        try {
          if (scanPathsForChange()) {
            resetFileChangeCounter();
          }
          // Runs after a reset too, so the sleep that follows a change is one interval rather than
          // zero.
          increaseFileChangeCounter();
          Thread.sleep(getSleepTime());
        } catch (InterruptedException ex) {
          logger.error("folder watcher was interrupted.", ex);
          Thread.currentThread().interrupt();
        } catch (Exception exx) {
          logger.error("failed to scan folder:", exx);
        }
      }
    });
    logger.debug("folder watcher started");
    started = true;
  }

  private void increaseFileChangeCounter() {

    // Once the count passes maxDelayScanCounter it starts over, which caps the sleep: with the
    // default of 10, counts run from 1 to 11 and then back to 1.
    if (this.noFileChangeCounter > maxDelayScanCounter) {
      resetFileChangeCounter();
    }
    this.noFileChangeCounter += 1;

  }

  private void resetFileChangeCounter() {
    this.noFileChangeCounter = 0;
  }

  /**
   * A counter of 3 with a 30000 ms interval gives a sleep of 90000 ms.
   */
  private long getSleepTime() {
    return this.noFileChangeCounter * folderScanIntervalMillSecs;
  }

  public synchronized void stop() {

    if (!started) {
      return;
    }

    // The true argument interrupts the scan thread, so a long sleep ends at once instead of
    // running out.
    future.cancel(true);
    threadPoolExecutor.shutdown();
    logger.debug("folder watcher stop");
    started = false;
  }

  public boolean isStarted() {
    return started;
  }

  /**
   * Minimal WatchEvent used to hand scan results to the handler; the scanner creates each one with
   * a count of 1 and never calls increment.
   */
  public static class Event<T> implements WatchEvent<T> {

    private final Kind<T> kind;
    private final T context;
    private int count;

    public Event(Kind<T> type, T context) {
      this.kind = type;
      this.context = context;
      this.count = 1;
    }

    @Override
    public Kind<T> kind() {
      return kind;
    }

    @Override
    public T context() {
      return context;
    }

    @Override
    public int count() {
      return count;
    }

    public void increment() {
      ++count;
    }
  }
}
