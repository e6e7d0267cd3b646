/*
 * File-system helpers for log storage: filtered directory listings, a scheme that spreads ids
 * across nested directories, and recursive deletion.
 */
package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.FilenameFilter;

public class Directories {
	private static final long MAX_CONSTANT = 10000;
	
	public static File[] list(File dir, final FileNameMatcher matcher) {
		if (dir == null || !dir.isDirectory() || matcher == null) throw new IllegalArgumentException();
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return matcher.match(name);
			}
		});
	}

	/**
	 * A name is accepted only when every matcher accepts it. With no matchers the result is empty
	 * rather than every file.
	 */
	public static File[] list(File dir, final FileNameMatcher... matchers) {
		if (dir == null || !dir.isDirectory()) throw new IllegalArgumentException();
		if (matchers == null || matchers.length == 0) return new File[0];
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				boolean match = true;
				for (FileNameMatcher matcher : matchers) {
					match = match && matcher.match(name);
				}
				return match;
			}
		});
	}
	
	/**
	 * Returns the directory for the id, nested two levels below the root.
	 */
	public static File directoryFor(String root, long id) {
		return new File(pathFor(root, id));
	}
	
	/**
	 * Ids above 10000 cubed are rejected. For id 123456789, topLevel is ceil(1.23456789) = 2 and
	 * subLevel is ceil(12345.6789) = 12346, giving root/2/12346/123456789/ with a trailing
	 * separator.
	 */
	public static String pathFor(String root, long id) {
		if (id > Math.pow(MAX_CONSTANT, 3)) throw new Error("ID " + id + " exceeded limit");
		int topLevel = (int) Math.ceil((double) id / (MAX_CONSTANT * MAX_CONSTANT));
		int subLevel = (int) Math.ceil((double) id / MAX_CONSTANT);
		return root + File.separator + topLevel + File.separator + subLevel + File.separator + id
				+ File.separator;
	}

	/**
	 * A missing directory is a no-op and a plain file is rejected. Contents are removed first
	 * because File.delete does not remove a non-empty directory.
	 */
	public static void delete(File dir) {
		if (!dir.exists()) return;
		if (!dir.isDirectory()) throw new IllegalArgumentException();
		for (File file : dir.listFiles()) {
			deleteRecursively(file);
		}
		dir.delete();
	}

	private static void deleteRecursively(File f) {
		if (f.isDirectory()) {
			for (File file : f.listFiles()) {
				deleteRecursively(file);
			}
		}
		f.delete();
	}
}
