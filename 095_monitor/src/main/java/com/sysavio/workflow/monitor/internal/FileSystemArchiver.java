package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.monitor.core.Metric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Responsible for zipping and deleting old files created by the recorder</p>
 * <p>When {@link #archive(Collection)} is called, the metric files whose last
 * modified time is older than the configured period are zipped and deleted.</p>
 */
public class FileSystemArchiver {

    private final File root;
    /**
     * In milliseconds. A file is archived only if its last change is more than this long ago.
     */
    private  long period;

    public FileSystemArchiver(File root,  long period) {
        this.root = root;
        this.period = period;
    }

    public void archive(Collection<Metric> metrics) throws IOException {
        if (metrics == null || metrics.isEmpty()) {
            return;
        }
        // The directory comes from the first metric's type, so all metrics passed in are expected
        // to share one type.
        File dir = FileRecorderProperties.directoryFor(root, metrics.iterator().next());
        // The name is built from the current minute, e.g. "yyyyMMdd_HHmm" yields thirteen
        // characters plus ".zip". A second archive in the same directory within that minute opens
        // the same name and overwrites it.
        File zip = new File(dir, namePattern());

        // A Set, so a file that matches more than one domain prefix is archived only once.
        Collection<File> files = getFilesToArchive(dir,  getDomains(metrics));
        if (files.isEmpty()) {
            /*
             * If there are no measurement files to be archived, then also do not
             * create any zip file
             */
            return;
        }
        // The zip is closed before anything is deleted. An IOException while writing propagates
        // before the delete loop, so the source files stay in place.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        boolean written = false;
        try {
            doArchive(zos, files);
            written = true;
        } finally {
            zos.close();
            if (!written) {
                zip.delete();
            }
        }
        // The result of delete is not checked.
        for (File f : files) {
            f.delete();
        }
    }

    private void doArchive(ZipOutputStream zos, Collection<File> files) throws IOException {
        for (File f : files) {
            doArchive(zos, f);
        }
    }

    private void doArchive(ZipOutputStream out, File f) throws IOException {
        byte[] buf = new byte[4096];
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            // Entries carry only the bare file name, so no directory path is stored in the zip.
            out.putNextEntry(new ZipEntry(f.getName()));
            int count;
            while ((count = is.read(buf)) > 0) {
                out.write(buf, 0, count);
            }
            out.closeEntry();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private Collection<File> getFilesToArchive(File dir, Collection<String> domains) {
        Set<File> files = new HashSet<File>();
        for (File f : dir.listFiles()) {
            for (String domain : domains) {
                // This is a prefix match, so domain "Pool" also selects files of a domain such as
                // "Pool2".
                if (f.getName().startsWith(domain)) {
                    // domain and file names match. Now compare the modification time
                    if (System.currentTimeMillis() - f.lastModified() > this.period) {
                        // archive only files older than the period
                        files.add(f);
                    }
                }
            }
        }
        return files;
    }

    private Set<String> getDomains(Collection<Metric> metrics) {
        Set<String> set = new HashSet<String>();
        for (Metric m : metrics) {
            set.add(m.getDomain());
        }
        return set;
    }
    
    private String namePattern() {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm");
        String time = formatter.format(new Date());
        return time + ".zip";
    }
}
