/*
 * Appends each observer's metrics as tab-separated time and value rows to per-metric text files
 * under a root folder, and runs a second scheduled task that removes old files. record runs on the
 * base class schedule: it resolves each file through FileRecorderProperties, writes a header line
 * when the file is empty, then appends one row. start adds the cleanup task. That task passes what
 * each observer's getMetricNames returns to FileSystemdDeleted, using a seven-day expiry.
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
 * Implementation of a metrics Recorder which writes results into the text file
 * 
 *  root - top level folder under which every observer metrics are stored
 *
 * 
 */
public class FileSystemRecorder extends Recorder
{
    private File root;
    /**
     * 6 hours is 21,600,000 ms, used as the cleanup task's schedule period on the same pool as
     * recording.
     */
    private static final long CLEANUP_PERIOD = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);
    /**
     * 7 days is 604,800,000 ms; the cleanup task removes files whose last modification is older
     * than this.
     */
    private static final long EXPIRE_PERIOD = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
    private static final Logger LOGGER = Logger.getLogger(FileSystemRecorder.class);

    /**
     * Constructor
     * 
     * @param scheduler scheduled service which runs the {@link #record()} method
     * @param name the name of this recorder for identification purpose
     * @param root top level folder under which every observer metrics are stored
     */
    public FileSystemRecorder(ISchedulerService<Void> scheduler, String name, File root)
    {
        super(scheduler, name);
        this.root = root;
    }

    public File getRoot()
    {
        return root;
    }

    /**
     * Polls metrics from the observer and stores it on disk
     */
    @Override
    public void record()
    {
        for (IObserver observer : observers)
        {
            List<Metric> metrics = observer.getMetrics();
            for (Metric metric : metrics)
            {
                
                File file = FileRecorderProperties.getFile(FileRecorderProperties.directoryFor(root, metric), metric);
                LOGGER.debug("File "+file.getAbsolutePath());
                // File.length returns 0 both for a missing file and for an empty one, so a new
                // file gets its header before its first row; both writes append.
                if (file.length() == 0)
                    writeHeader(file, metric);
                // Runs after the header check so the header stays the first line. The file is
                // opened and closed for each metric, so nothing is held open between runs.
                update(file, metric);
            }
        }
    }

    
    
    
    
    @Override
	public void start()
	{
		// Must come first: the base start starts the pool and schedules record, and the cleanup
		// task is then added to that same pool.
		super.start();
		 pool.schedule(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	                try
	                {
	                	// A fresh deleter is built each run with the current root and the
	                	// seven-day expiry, so no state carries over between runs.
	                	FileSystemdDeleted obj=new FileSystemdDeleted(root,EXPIRE_PERIOD);
	                	LOGGER.info("run FileSystemdDeleted");
	                    for (IObserver observer : observers)
	                    {
	                    	LOGGER.debug("observer: "+observer.getMetricNames());
	                        // An exception here ends this run's loop, so the remaining observers
	                        // wait for the next run six hours later.
	                        obj.deletedFiles(observer.getMetricNames());
	                        
	                    }
	                    
	                    

	                }
	                catch(Exception e)
	                {
	                	// Only the message is logged, without a stack trace; the exception doesn't
	                	// escape run.
	                	LOGGER.warn(e.getMessage());
	                }
	            }
	        }, 0, CLEANUP_PERIOD);
	}

	private void update(File file, Metric metric)
    {
        try (OutputStream os = new FileOutputStream(file, true); Writer out = new OutputStreamWriter(os, StandardCharsets.UTF_8);)
        {
            String time = String.valueOf(metric.getTime());
            String value = metric.getValue().toString();
            
            // A row is the time, a tab, then the value's toString; e.g. time 5000 and value 42
            // give "5000\t42".
            out.append(time).append('\t').append(value);
            // Uses the platform line separator, so line endings depend on the system writing the
            // file.
            out.append(System.getProperty("line.separator"));
        }
        catch (IOException e)
        {
            LOGGER.warn("Cannot update " + file, e);
        }
    } 

    private void writeHeader(File file, Metric metric)
    {
        try (OutputStream os = new FileOutputStream(file, true); Writer out = new OutputStreamWriter(os, StandardCharsets.UTF_8);)
        {
            // Mirrors the row layout: a literal Time column title, then the metric's name as the
            // value column title.
            out.append("Time").append('\t').append(metric.getName());
            out.append(System.getProperty("line.separator"));
        }
        catch (IOException e)
        {
            LOGGER.warn("Cannot write header " + file, e);
        }
    }

}
