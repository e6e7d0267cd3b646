/*
 * Appends each observed metric to a per-day text file under root/<type>, and on a second schedule
 * deletes week-old files through FileSystemdDeleted. For each metric, record resolves the
 * directory and file through FileRecorderProperties, writes a header when the file is empty, then
 * writes one tab-separated line. The cleanup task asks each observer for its metric names, so it
 * scans only that observer's type directory and domains.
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
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * <p>Updates metric files in the file system.</p>
 * <p> Each metric (type, name, domain , value) are appended to a
 * measurement file named as domain file located in the <i>root/type</i> directory</p>
 *
 */
public class FileSystemRecorder extends Recorder {
    
    private File root;
    
    /**
     * 6 hours, or 21,600,000 ms, is how often cleanup runs. EXPIRE_PERIOD, 604,800,000 ms, is the
     * age past which a file is deleted.
     */
    private final static long CLEANUP_PERIOD = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);
    private final static long EXPIRE_PERIOD =  TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
    
    
    private final static Logger LOGGER = Logger.getLogger(FileSystemRecorder.class);
    
    public FileSystemRecorder(ISchedulerService<Void> pool, String name, File root) {
        super(pool, name);
        this.root = root;
    }

    public File getRoot() {
        return this.root;
    }
    
    @Override
    public void record() {
        for (IObserver o : this.observers) {
            List<Metric> metrics = o.getMetrics();
            for (Metric m : metrics) {
                File dir = FileRecorderProperties.directoryFor(this.root, m);
                // The file is named domain_ followed by today's yyyyMMdd. A metric of type Queue
                // and domain grp goes to root/Queue/grp_<yyyyMMdd>, and a new file begins each
                // day.
                File f = FileRecorderProperties.getFile(dir, m);
                LOGGER.debug("File "+f.getAbsolutePath());
                // length is 0 for a missing or empty file, so the header is written once, at the
                // top of each daily file.
                if (f.length() == 0) {
                    writeHeader(f, m);
                }
                update(f, m);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        this.pool.schedule(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // A new deleter is made on each run. A failure from any observer ends the run
                    // early and is only logged, and the next run starts after CLEANUP_PERIOD.
                    FileSystemdDeleted fileSystemdDeleted = new FileSystemdDeleted(root,  EXPIRE_PERIOD);
                     LOGGER.info("run FileSystemdDeleted");
                      for (IObserver o : FileSystemRecorder.this.observers) {
                           LOGGER.debug("observer: "+o.getMetricNames());
                           fileSystemdDeleted.deletedFiles(o.getMetricNames());
                      }
                } catch (Exception t) {
                    Logger.getLogger(FileSystemRecorder.class).warn(t.getMessage());
                }                 
            }
        }, 0, CLEANUP_PERIOD);
    }

    
    private void update(File f, Metric m) {
        try (OutputStream os = new FileOutputStream(f, true);
                Writer out = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
            final String time = String.valueOf(m.getTime());
            // A null value throws NullPointerException, which this catch does not handle. It
            // leaves record and is logged by the Recorder task.
            final String value =m.getValue().toString();
            out.append(time).append('\t').append(value);
            out.append(System.getProperty("line.separator"));
        } catch (IOException e) {
           LOGGER.warn("Cannot update " + f, e);
        }
    }

    private void writeHeader(File f, Metric m) {
        try (OutputStream os = new FileOutputStream(f, true);
                Writer out = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
            out.append("Time")
                    .append('\t')
                    .append(m.getName());
            out.append(System.getProperty("line.separator"));
        } catch (IOException e) {
            LOGGER.warn("Cannot write header " + f, e);
        }
    }
}
