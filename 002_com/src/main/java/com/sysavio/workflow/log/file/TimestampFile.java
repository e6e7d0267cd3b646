/*
 * Records a "last seen" time as an empty marker file named prefix plus a number, and keeps only
 * the newest marker for each prefix. The reader parses the number from the last file name after
 * sorting.
 */
package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes file timestamps for basic state tracking
 */
public class TimestampFile {

    /**
     * Returns 0 when there is no marker. Otherwise the text after the prefix must parse as a long.
     */
    public static long getMostRecentTimestamp(File dir, String filePrefix){
        File[] files = getSortedFiles(dir, filePrefix);
        if(files.length > 0){
            final File lastFile = files[files.length-1];
            // Files sort by abstract pathname, so "last" means greatest in name order.
            return Long.parseLong(lastFile.getName().substring(filePrefix.length()));
        }
        return 0;
    }

    public static void setMostRecentTimestamp(File dir, String filePrefix, long time){
        // If the marker already exists, createNewFile simply returns false. Pruning then removes
        // every older marker.
        File file = new File(dir, filePrefix+time);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        deletePreviousFiles(dir, filePrefix);
    }

    /**
     * Remove the timestamp files with the given prefix, except the most recent one.
     */
    private static void deletePreviousFiles(File dir, final String filePrefix){
        File[] files = getSortedFiles(dir, filePrefix);
        int lastIndex = files.length-1;
        // Deletes all but the last file in sorted order.
        for(int i = 0; i < lastIndex; i++){
            files[i].delete();
        }
    }

    private static File[] getSortedFiles(File dir, final String filePrefix){
        // A missing directory fails here, for both reading and pruning.
        if (dir == null || !dir.exists()) throw new IllegalArgumentException("Invalid directory "+dir);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(filePrefix);
            }
        });
        if (files == null) {
            return new File[0];
        } else if(files.length > 0){
            Arrays.sort(files);
        }
        return files;
    }
}
