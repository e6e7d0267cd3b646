/*
 * Writes every observer's metrics into per-metric tab-separated text files under a root directory
 * and periodically clears old files. record() walks each observer's metrics, resolves each
 * metric's file through FileRecorderProperties, writes a header line when the file is empty, then
 * appends one time/value line. start() registers with the pool a cleanup task, given 0 and a
 * six-hour period, which passes each observer's metric names and a seven-day expiry to
 * FileSystemdDeleted. Write failures are logged as warnings rather than thrown.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.core.Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FileSystemRecorder extends Recorder {

    private File root;

    /**
     * Six hours in milliseconds (21,600,000), used as the cleanup task's period.
     */
    private static final long CLEANUP_PERIOD = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);
    /**
     * Seven days in milliseconds (604,800,000), the expiry handed to FileSystemdDeleted.
     */
    private static final long EXPIRE_PERIOD = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

    private static final Logger LOGGER = Logger.getLogger(FileSystemRecorder.class);

    @Override
    public void record() {
        for (IObserver observer : observers) {
            List<Metric> metrics = observer.getMetrics();
            for (Metric metric : metrics) {
                File file = FileRecorderProperties.getFile(FileRecorderProperties.directoryFor(root, metric), metric);
                LOGGER.debug("File " + file.getAbsolutePath());
                // File.length() returns 0 for a missing file as well as an empty one, so the
                // header goes in only before the first data line.
                if (file.length() == 0) {
                    writeHeader(file, metric);
                }
                update(file, metric);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // delete expired files

        pool.schedule(
                new Runnable() {
                    public void run() {
                        try {
                            // Built fresh on each run; catching Throwable keeps any failure logged
                            // as a warning instead of escaping the task.
                            FileSystemdDeleted deleted = new FileSystemdDeleted(root, EXPIRE_PERIOD);
                            LOGGER.info("run FileSystemdDeleted");
                            for (IObserver observer : observers) {
                                // delete observer expired files
                                LOGGER.debug("observer: " + observer.getMetricNames());
                                deleted.deletedFiles(observer.getMetricNames());
                            }


                        } catch (Throwable t) {
                            Logger.getLogger(FileSystemRecorder.class).warn(t.getMessage());
                        }
                    }
                }, 0, CLEANUP_PERIOD);


    }

    public FileSystemRecorder(ISchedulerService<Void> pool, String name, File root) {
        super(pool, name);
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    private void update(File file, Metric metric) {
        Writer out = null;
        try {
            // For time 1000 and value 42 the appended line is "1000\t42" followed by the platform
            // line separator.
            String time = String.valueOf(metric.getTime());
            String value = metric.getValue().toString();
            // The true flag appends, keeping lines written by earlier calls.
            OutputStream os = new FileOutputStream(file, true);
            out = new OutputStreamWriter(os, "UTF-8");
            out.append(time).append('\t').append(value);
            out.append(System.getProperty("line.separator"));
        } catch (IOException e) {
            LOGGER.warn("Cannot update " + file, e);
        } finally {
            if (out != null) {
                try {
                    // Close errors are ignored here, so a failed flush goes unreported.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void writeHeader(File file, Metric metric) {
        Writer out = null;
        try {
            OutputStream os = new FileOutputStream(file, true);
            out = new OutputStreamWriter(os, "UTF-8");
            // Two columns: the literal "Time" and the metric's name, matching the lines update
            // writes.
            out.append("Time").append('\t').append(metric.getName());
            out.append(System.getProperty("line.separator"));
        } catch (IOException e) {
            LOGGER.warn("Cannot write header " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }


}
