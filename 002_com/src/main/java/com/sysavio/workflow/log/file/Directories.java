package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Utility functions for mapping ids to directories and listing or deleting their files.
 */
public class Directories {
	/**
	 * Each directory level holds up to 10000 ids, which caps ids at 10000^3 = 10^12.
	 */
	private static final long MAX_CONSTANT = 10000;

	/**
	 * List the files in the supplied directory that match the matcher
	 */
	public static File[] list(File dir, final FileNameMatcher matcher) {
		if (dir == null || !dir.isDirectory() || matcher == null) {
			throw new IllegalArgumentException();
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return matcher.match(name);
			}
		});
	}

	/**
	 * List the files in the supplied directory that match all of the matchers
	 */
	public static File[] list(File dir, final FileNameMatcher... matchers) {
		// With no matchers nothing can match, so an empty array is returned. A call with exactly
		// one matcher resolves to the overload above instead.
		if (dir == null || !dir.isDirectory()) {
			throw new IllegalArgumentException();
		}
		if (matchers == null || matchers.length == 0) {
			return new File[0];
		}
		return dir.listFiles(new FilenameFilter() {
			@Override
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
	 * The directory the files for the given id are placed in
	 */
	public static File directoryFor(String root, long id) {
		return new File(pathFor(root, id));
	}

	/**
	 * The path the files for the given id are placed in
	 */
	public static String pathFor(String root, long id) {
		// Example: id 123456789 gives top level ceil(1.23) = 2 and sub level ceil(12345.68) =
		// 12346, so the path is root/2/12346/123456789/.
		if (id > Math.pow(MAX_CONSTANT, 3)) {
			throw new Error("ID "+id+" exceeded limit");
		}
		int topLevel = (int)Math.ceil(id / (double) (MAX_CONSTANT*MAX_CONSTANT));
		int subLevel = (int)Math.ceil(id / (double) MAX_CONSTANT);
		return root+File.separator+topLevel+File.separator+subLevel+File.separator+id+File.separator;
	}


	/**
	 * Delete the supplied directory and its contents
	 */
	public static void delete(File dir) {
		if (!dir.exists()) return;
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException();
		}
		// Contents are removed first because File.delete does not remove a non-empty directory.
		// Failed deletes are not reported.
		for (File file : dir.listFiles()) {
			deleteRecursively(file);
		}
		dir.delete();
	}

	/**
	 * Delete files recursively from the supplied file, if its a directory
	 */
	public static void deleteRecursively(File f) {
		if (f.isDirectory()) {
			for (File file : f.listFiles()) {
				deleteRecursively(file);
			}
		}
		f.delete();
	}
}
