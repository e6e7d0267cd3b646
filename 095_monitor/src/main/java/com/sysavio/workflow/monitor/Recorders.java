/*
 * Builds IRecorder instances that take a scheduler pool and a service name and differ in where
 * observed metrics go: daily files, the log, a cache or nowhere.
 */
package com.sysavio.workflow.monitor;

import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.IRecorder;
import com.sysavio.workflow.monitor.internal.CacheRecorder;
import com.sysavio.workflow.monitor.internal.DevNull;
import com.sysavio.workflow.monitor.internal.FileSystemRecorder;
import com.sysavio.workflow.monitor.internal.LoggingRecorder;

import java.io.File;
import java.io.Serializable;

/**
 * Factory class for recorders
 */
public class Recorders {
    
    public static String defaultFileSystemRoot() {
        // Returns null when the property is unset. The one-argument toFileSystem then passes null
        // to new File(String), which throws NullPointerException.
        return System.getProperty("com.sysavio.watchpoint.statsdir");
    }

    public static IRecorder toFileSystem(ISchedulerService<Void> pool, String name) {
        return new FileSystemRecorder(pool, name, new File(defaultFileSystemRoot()));
    }
    
    public static IRecorder toFileSystem(ISchedulerService<Void> pool, String name, File root) {
        return new FileSystemRecorder(pool, name, root);
    }

    /**
     * refreshPeriod becomes the Recorder period, the interval at which the pool runs record.
     */
    public static IRecorder toLog(ISchedulerService<Void> pool, String name, int refreshPeriod) {
        return new LoggingRecorder(pool, name, refreshPeriod);
    }
    
    public static IRecorder toCache(ISchedulerService<Void> pool, String name, ICacheService<Serializable> cache) {
        // CacheRecorder takes the cache before the name, the reverse of this method's parameter
        // order.
        return new CacheRecorder(pool, cache, name);
    }
    
    public static IRecorder toDevNull(ISchedulerService<Void> pool, String name){
        return new DevNull(pool, name);
    }
}
