/*
 * Deletes log directories older than a retention window of window days. The finder gives an id
 * logged before the cutoff, and the parent of that id's path fixes the boundary; its name must
 * parse as a number. Every sibling numbered below that parent is queued for deletion. Any failure,
 * including a non-numeric name, is logged by run and ends the pass.
 */
package com.sysavio.workflow.log.file;

import com.sysavio.workflow.log.Finder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FileLogsGarbageCollector implements Runnable {

    private int window;
    private String dir;
    private Finder finder;
    private static final Logger LOGGER = Logger.getLogger(FileLogsGarbageCollector.class);

    public FileLogsGarbageCollector(String dir, int window, Finder finder) {
    	this.dir = dir;
    	this.window = window;
    	this.finder = finder;
    }

	public void run() {
		Date date = getCutoffDate();
		try {
			Collection<String> directories = findDirectories(date);
			long t = System.currentTimeMillis();
			for (String directory : directories) {
				File file =  new File(directory);
				if (file.exists()) {
					LOGGER.debug("Deleting " + directory);
					Directories.delete(file);
				}
			}
			LOGGER.debug("Elapsed time: " + (System.currentTimeMillis() - t)/1000 + "s");
		} catch (Throwable e) {
			LOGGER.error(":(", e);
		}
	}

	private Collection<String> findDirectories(Date date) {
		long id = finder.findBefore(date);
		Collection<String> files = new LinkedHashSet<>();
		// A non-positive id from the finder means nothing is deleted.
		if (id > 0) {
			LOGGER.debug("ID " + id + " " + formatDate(date));

			// Take the id and start going backwards one ID at a time.. ugly but 
			// should be faster than scanning the entire directory structure.
			File parent = parentDirectoryOf(id);
			if (parent != null) {
				// With a parent named 42, the loop adds 41 down to 1. The parent itself is kept,
				// and run skips numbers that have no directory.
				long startIndex = Long.valueOf(parent.getName())-1;
				String root = parent.getParent() + File.separator;
				for (long i=startIndex; i > 0; i--) {
					files.add(root + i);
				}
			}
		}
		return files;
	}

	private File parentDirectoryOf(long id) {
		File file = new File(Directories.pathFor(dir, id));
		if (file.exists()) {
			return file.getParentFile();
		}
		return null;
	}

    private Date getCutoffDate() {
    	return new Date(System.currentTimeMillis() - (TimeUnit.DAYS.toMillis(window)));
    }

	private String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }


}
