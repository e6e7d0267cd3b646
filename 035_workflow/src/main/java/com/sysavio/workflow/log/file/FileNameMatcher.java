package com.sysavio.workflow.log.file;

public interface FileNameMatcher {

	/**
	 * Returns true if the filename matches.
	 */
	public boolean match(String filename);
	
}
