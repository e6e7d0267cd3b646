/*
 * Loads the logs stored for one id, from that id's zip archive if one exists, otherwise from the
 * loose files in its directory. It sorts them by id and keeps only the requested classes.
 * Directories maps the id to its folder, and Deserializer turns each file into a log.
 */
package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jbpm.logging.log.ProcessLog;

/**
 * Reads logs from a directory
 */
public class LogReader {
	private String root;

	public LogReader(String root) {
		this.root = root;
	}

    public List<ProcessLog> getLogs(long id, final Class<? extends ProcessLog> type) {
        // Wraps the single type in a one-element list through an anonymous ArrayList subclass.
        return getLogs(id, new ArrayList<Class<? extends ProcessLog>>(){{
        	add(type);
        }});
    }

    public List<ProcessLog> getLogs(long id, Collection<Class<? extends ProcessLog>> types) {
        List<ProcessLog> list = new ArrayList<ProcessLog>();
        try {
		    // The zip archive takes precedence; loose files are read only when no archive exists.
		    if (zipFile(id).exists()) {
		        list = ZipUtil.read(zipFile(id));
		    }
		    else {
		        list = read(id);
		    }

	        sort(list);
	        // strip extraneous log types of this specific log
	        for (Iterator<ProcessLog> i = list.iterator(); i.hasNext();) {
	            ProcessLog log = i.next();

	            // Matching is by exact class, so a ProcessQueuedPerResourceLog is dropped unless
	            // its own class is requested.
	            if (!types.contains(log.getClass())) {
	                i.remove();
	            }
	        }
		    return list;
        } catch (IOException e) {
        	// An IOException from the archive gives an empty list instead of propagating.
        	return Collections.emptyList();
        }
    }

    private List<ProcessLog> read(long id) {
        // listFiles returns null for a missing directory, which is treated the same as an empty
        // one.
        File[] files = Directories.directoryFor(root, id).listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        List<ProcessLog> list = new ArrayList<ProcessLog>();
        for (File file : files) {
            ProcessLog log = new Deserializer(file).deserialize();
            if (log != null) {
                list.add(log);
            }
        }
        return list;
    }

    private File zipFile(long id){
        return new File(Directories.directoryFor(root, id), id+".zip");
    }

    /**
     * Sort the processLogs by their ID
     */
    private void sort(List<ProcessLog> list) {
        // Orders by ascending id; equal ids compare as 0, so the stable sort keeps their file
        // order.
        Collections.sort(list, new Comparator<ProcessLog>() {
            public int compare(ProcessLog o1, ProcessLog o2) {
                return o1.getId() < o2.getId() ? -1 : (o1.getId() == o2.getId() ? 0 : 1);
            }
        });
    }
}
