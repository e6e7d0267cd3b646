/*
 * Defines the suffixes that mark the log kind in a file name and pulls values out of
 * dash-separated names. Positions are counted from the front or back of the name.
 */
package com.sysavio.workflow.log.file;

/**
 * Naming conventions for log files and extraction of values from their names
 */
public class LogFileNames {
	public static final String MESSAGE_LOG = "-messageLog";
	public static final String NODE_LOG = "-nodeLog";
	public static final String RESOURCE_LOG = "-resourceLog";

	/**
	 * These sentinels mean a position counted back from the suffix rather than an absolute index.
	 * THREE_BEFORE_SUFFIX resolves to length-4.
	 */
	private static final int ONE_BEFORE_SUFFIX = Integer.MAX_VALUE;
    private static final int TWO_BEFORE_SUFFIX = Integer.MAX_VALUE - 1;
    private static final int THREE_BEFORE_SUFFIX = Integer.MAX_VALUE - 2;


    public static long getTokenId(String fileName) {
        // For "1500-42-a-b-resourceLog", the split gives five elements, so index 1 is used and the
        // result is 42.
        return Long.valueOf(getNthElementFromFileName(fileName, THREE_BEFORE_SUFFIX));
    }

    public static long extractFileTimestamp(String fileName) {
        // The first element is the timestamp: 1500 in the same example. Names with too few
        // elements throw ArrayIndexOutOfBoundsException.
        return Long.valueOf(getNthElementFromFileName(fileName, 0));
    }

    private static String getNthElementFromFileName(String fileName, int index) {
        String[] elements = fileName.split("-");
        if(index == Integer.MAX_VALUE){
        	index = elements.length -2;
        } else if (index == Integer.MAX_VALUE-1){
        	index = elements.length -3;
        } else if (index == Integer.MAX_VALUE-2){
        	index = elements.length -4;
        }
        return elements[index];
    }
}
