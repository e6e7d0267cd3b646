package com.sysavio.workflow.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * File helpers of the export: the zip of a download folder and the folder it is saved to.
 */
public final class FileUtilities {

	private static final Logger logger = Logger.getLogger(FileUtilities.class);

	private FileUtilities() {
	}

	/**
	 * Creates the folders above the given file path, so that the file can be written there.
	 */
	public static void prepareValidDirectory(String filePath) {
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			logger.error("Failed to create folder " + parent);
		}
	}

	/**
	 * Zips every file under sourceDir into zipPath, with entry names relative to sourceDir. An
	 * existing file at zipPath is replaced.
	 */
	public static void zipFiles(String zipPath, String sourceDir) {
		File source = new File(sourceDir);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
			addToZip(zos, source, "");
		} catch (IOException e) {
			logger.error("Failed to zip " + sourceDir + " to " + zipPath, e);
			throw new UncheckedIOException("Failed to zip " + sourceDir + " to " + zipPath, e);
		}
	}

	private static void addToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) {
				return;
			}
			if (!entryName.isEmpty() && children.length == 0) {
				zos.putNextEntry(new ZipEntry(entryName + "/"));
				zos.closeEntry();
			}
			for (File child : children) {
				addToZip(zos, child, entryName.isEmpty() ? child.getName() : entryName + "/" + child.getName());
			}
		} else if (file.isFile()) {
			zos.putNextEntry(new ZipEntry(entryName));
			Files.copy(file.toPath(), zos);
			zos.closeEntry();
		}
	}
}
