package com.sysavio.workflow.log.file;

public class LogFileNames {
	public static final String MESSAGE_LOG = "-messageLog";
	public static final String NODE_LOG = "-nodeLog";
	public static final String RESOURCE_LOG = "-resourceLog";
	private static final int ONE_BEFORE_SUFFIX = Integer.MAX_VALUE;
  private static final int TWO_BEFORE_SUFFIX = Integer.MAX_VALUE - 1;
  
	/**
	 * The token id is the dash-separated element two before the file type suffix.
	 */
	public static long getTokenId(String fileName) {
		return Long.valueOf(getNthElementFromFileName(fileName, TWO_BEFORE_SUFFIX));
	}
	
	/**
	 * The timestamp is the first dash-separated element of the file name.
	 */
	public static long extractFileTimestamp(String fileName) {
		return Long.valueOf(getNthElementFromFileName(fileName, 0));
	}
	
	private static String getNthElementFromFileName(String fileName, int index) {
		String[] elements = fileName.split("-");
		if (index == Integer.MAX_VALUE) {
			index = elements.length - 2; // positive index of one or two before suffix
		} else if (index == (Integer.MAX_VALUE - 1)) {
		  index = elements.length - 3;
		}
		return elements[index];
	}
}
