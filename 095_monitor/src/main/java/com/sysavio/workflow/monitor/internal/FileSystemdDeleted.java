/*
 * Deletes metric files older than a given age from the directory of the given metrics' type. Only
 * the first metric's type is used to pick that directory.
 */
package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.monitor.core.Metric;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Responsible for deleting files by their last update time</p>
 */
public class FileSystemdDeleted {
    /**
     * In a directory with this name, files are deleted by age alone. In any other type directory,
     * a file must also start with one of the metrics' domains.
     */
    private static final String CASHDOMAINTYPE = "Page";
    private final File root;
    private long period;
    private final static Logger LOGGER = Logger.getLogger(FileSystemdDeleted.class);

    public FileSystemdDeleted(File root,  long period) {
        this.root = root;
        this.period = period;
    }

    public void deletedFiles(Collection<Metric> metrics) throws IOException {
        if (metrics == null || metrics.isEmpty()) {
            LOGGER.debug("deleteFile:metrics.isEmpty()");
            return;
        }
        // directoryFor creates the directory if it is missing, so listFiles below reads an
        // existing directory.
        File dir = FileRecorderProperties.directoryFor(root,metrics.iterator().next());
        if (dir.getName().equals(CASHDOMAINTYPE)) {
            for (File f : dir.listFiles()) {
                    deleteOnlyByTime(f);
            }
        }
        else {
            Collection<String> domains = getDomains(metrics);
            for (File f : dir.listFiles()) {
                    filesToDelete(f, domains);
            }
        }
    }

    private void filesToDelete(File f, Collection<String> domains) {
        for (String domain : domains) {
            // This is a prefix match, so domain "grp" also selects "grp2_..." files. The return
            // after a deletion stops further domains from being tried on a file that is already
            // gone.
            if (f.getName().startsWith(domain)) {
                if (System.currentTimeMillis() - f.lastModified() > this.period) {
                    deleteFile(f);
                    return;
                }
            }
        }
    }

    private void deleteOnlyByTime(File f) {
        if (System.currentTimeMillis() - f.lastModified() > this.period) {
            deleteFile(f);
        }
    }
    
    private void deleteFile(File f){
        // A failed delete is logged, not thrown, so the remaining files are still processed.
        if (!f.delete()) {
            LOGGER.warn("deletedFile Fail:" + f.getName());
        }
        else {
            LOGGER.debug("deleteFile:" + f.getName());
        }
    }
    
    private Set<String> getDomains(Collection<Metric> metrics) {
        Set<String> set = new HashSet<String>();
        for (Metric m : metrics) {
            set.add(m.getDomain());
            LOGGER.debug("getDomains:" + m.getDomain());
        }
        return set;
    }
}
