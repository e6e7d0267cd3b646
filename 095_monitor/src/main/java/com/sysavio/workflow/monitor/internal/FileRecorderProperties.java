package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.monitor.core.Metric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class that provides static file name, file path methods for the
 * {@link FileSystemRecorder} and {@link FileSystemArchiver} classes
 */
public class FileRecorderProperties {
    
    private final static String FILE_FORMAT = "yyyyMMdd";

    /**
     * Creates a directory based on the specified root directory and metric type.
     */
    public static File directoryFor(File root, Metric m) {
        // There is one subdirectory per metric type under root, created on demand. Failing to
        // create it throws an unchecked RuntimeException.
        File dir = new File(root, m.getType());
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs && !dir.isDirectory()) {
                throw new RuntimeException("Failed to create directory" + dir);
            }
        }
        return dir;
    }
    
    /**
     * Creates a file based on the specified dir, format ,and {@link Metric}
     */
    public static File getFile(File dir, Metric m) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. The name uses
        // today's date, not the metric's time: domain "Pool" gives "Pool_" followed by eight date
        // digits, so each domain gets a new file every day.
        final SimpleDateFormat formatter = new SimpleDateFormat(FILE_FORMAT);
        String time = formatter.format(new Date());
        String name = String.format("%s_%s", m.getDomain(), time);
        return new File(dir, name);
    }
    
    /**
     * Creates a file based on the specified dir, format ,and {@link Metric}
     */
    public static File getFile(File dir, String extension, Metric m) {
        // The same name as getFile(dir, m), plus "." and the extension.
        final SimpleDateFormat formatter = new SimpleDateFormat(FILE_FORMAT);
        String time = formatter.format(new Date());
        String name = String.format("%s_%s", m.getDomain(), time);
        return new File(dir, name + "." + extension);
    }
    
    public static File getPNGFile(File dir, Metric m) {
        return getFile(dir, "png", m);
    }
}
