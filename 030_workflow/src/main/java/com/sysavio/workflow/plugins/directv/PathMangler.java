package com.sysavio.workflow.plugins.directv;

import org.apache.commons.io.FilenameUtils;

/**
 * A class helps in concatenating file paths.
 */
public class PathMangler {
	private static final String SEPARATOR	 = "/";
	private static final String SEPARATOR_UNC = "\\";

	/**
	 * Concatenates <path> and <filename>.
	 */
	public static String concat(String path, String filename) {
		// Always joins with "/" and does not check for a trailing separator, e.g. "/in" and
		// "a.mpg" give "/in/a.mpg".
		return path + SEPARATOR + filename;
	}

	/**
	 * Concatenates <host>, <path>, and <filename>
	 */
	public static String concatUNC(String host, String path, String filename) {
		// Only path is converted to backslashes. host is used as given with no separator added,
		// e.g. \\srv, /in/x and a.mpg give \\srv\in\x\a.mpg.
		return host + FilenameUtils.separatorsToWindows(path) + SEPARATOR_UNC + filename;
	}

	/**
	 * Concatenates <host>, <path>
	 */
	public static String concatUNC(String host, String path) {
		return host + FilenameUtils.separatorsToWindows(path);
	}

}
