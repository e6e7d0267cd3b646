package com.sysavio.workflow.device.baton.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the BATON adaptor.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Creates the missing parent folders of the path and the file itself when absent.
	 */
	public static File createFileAndFolder(String filePath) throws IOException {
		File file = new File(filePath);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Unable to create folder " + parent.getAbsolutePath());
		}
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Unable to create file " + file.getAbsolutePath());
		}
		return file;
	}
}
