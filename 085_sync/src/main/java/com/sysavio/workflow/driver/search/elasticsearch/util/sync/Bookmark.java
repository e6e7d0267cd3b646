package com.sysavio.workflow.driver.search.elasticsearch.util.sync;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * The point a sync run has reached. Work orders are read and written in descending id order, so
 * the last written bookmark is the lowest work order id written so far; the reader also records the
 * first id of each batch it reads. Every change is written to the bookmark file, whose content
 * thereby shows the progress of the run.
 */
public class Bookmark {
    private Logger logger = Logger.getLogger(Bookmark.class);

    private final File file;

    /** First (highest) id of the batch last read. */
    private long start;

    /** Lowest id written; 0 until a work order is written. */
    private long lastWritten;

    public Bookmark(File file) {
        this.file = file;
    }

    /**
     * Records the first id of a batch that the reader queues.
     * @param woId highest work order id of the batch
     */
    public synchronized void addStart(long woId) {
        start = woId;
        write();
    }

    /**
     * Records a written work order. Only a lower id than the one written before moves the bookmark.
     * @param woId id of the work order written to Elasticsearch
     */
    public synchronized void update(long woId) {
        if (lastWritten == 0L || woId < lastWritten) {
            lastWritten = woId;
            write();
        }
    }

    /**
     * @return the lowest work order id written, or 0 when none is written yet
     */
    public synchronized long getLastWrittenBookmark() {
        return lastWritten;
    }

    private void write() {
        String text = "start=" + start + "\nlastWritten=" + lastWritten + "\n";
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warn("Could not write bookmark to " + file, e);
        }
    }
}
