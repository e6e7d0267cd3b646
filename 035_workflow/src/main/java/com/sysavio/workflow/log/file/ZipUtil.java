/*
 * Packs a job's log directory into a single zip, and reads, counts and pages serialized process
 * logs back out of such an archive. compress writes the directory's files, skipping names ending
 * in .zip, into <dir>/<dirName>.zip at best compression. count and the paged read share
 * filterFileName, which applies LogReaderFilenameFilter's name regex to entry names. The paged
 * read also sorts the matches by name before slicing. Each reader returns early for a zero-length
 * file and closes the ZipFile in a finally block.
 */
package com.sysavio.workflow.log.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jbpm.logging.log.ProcessLog;

public class ZipUtil {
	/**
	 * Suffix used both to name the archive and to skip existing archives while compressing.
	 */
	public static final String EXTENSION = ".zip";
	private static final Logger LOGGER = Logger.getLogger(ZipUtil.class);

	public static void compress(File dir) throws IOException {
		// create throws IllegalArgumentException when dir is not a directory, before any output
		// file is opened.
		ZipOutputStream os = create(dir);
		try {
			compress(os, dir);
			// Closing inside the try lets an error while finishing the archive reach the caller.
			os.close();
		} finally {
			close(os);
		}
	}

	public static int count(File zip, long id,
			Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds)
			throws IOException {
		// A zero-length file is not a valid archive and ZipFile would throw on it, so it is
		// treated as holding no entries.
		if (zip.length() == 0)
			return 0;

		ZipFile zf = new ZipFile(zip);
		try {
			List<ZipEntry> zipEntryList = filterFileName(
					LogReader.getSimpleNameList(types), nodeIds,
					Collections.list(zf.entries()));

			// Counts matching names only; no entry is deserialized.
			return zipEntryList.size();
		} finally {
			zf.close();
		}
	}

	public static List<ProcessLog> read(final File zip) throws IOException {
		if (zip.length() == 0)
			return Collections.emptyList();

		List<ProcessLog> list = new ArrayList<ProcessLog>();

		ZipFile zf = new ZipFile(zip);
		try {
			for (ZipEntry entry : Collections.list(zf.entries())) {
				InputStream is = zf.getInputStream(entry);
				// Each entry gets its own stream from the shared ZipFile; a null result from the
				// deserializer is skipped.
				ProcessLog obj = new Deserializer(entry.getName(), is)
						.deserialize();
				if (obj != null)
					list.add(obj);

				is.close();
			}
		} finally {
			zf.close();
		}
		return list;
	}

	public static List<ProcessLog> read(final File zip,
			Collection<Class<? extends ProcessLog>> types, Set<Long> nodeIds,
			int offset, int limit, boolean descending) throws IOException {
		if (zip.length() == 0)
			return Collections.emptyList();

		List<ProcessLog> list = new ArrayList<ProcessLog>();

		ZipFile zf = new ZipFile(zip);
		try {
			List<ZipEntry> zipEntryList = filterFileName(
					LogReader.getSimpleNameList(types), nodeIds,
					Collections.list(zf.entries()));
			sort(zipEntryList, descending); // Need to sort array before operating with
											// offsets

			int endIndex = zipEntryList.size() - offset < limit ? zipEntryList
					.size() : offset + limit;
			// Same clamping as LogReader.read: with 6 matches, offset 4 and limit 5, 6-4=2 < 5, so
			// entries 4 and 5 are read.
			for (ZipEntry entry : zipEntryList.subList(offset, endIndex)) {
				InputStream is = zf.getInputStream(entry);
				ProcessLog log = new Deserializer(entry.getName(), is)
						.deserialize();
				if (log != null)
					list.add(log);

				is.close();
			}
		} finally {
			zf.close();
		}
		return list;
	}

	public static String getZipFileName(File dir) {
		// For example, a directory /logs/42 yields /logs/42/42.zip, so the archive sits inside the
		// directory it packs.
		return dir.getAbsolutePath() + File.separator + dir.getName() + EXTENSION;
	}

	private static ZipOutputStream create(File dir) throws IOException {
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("Not a directory");
		}
		String name = getZipFileName(dir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(name));
		zos.setLevel(Deflater.BEST_COMPRESSION);
		Logger.getLogger(ZipUtil.class).debug("Created zip file " + name);
		return zos;
	}

	private static void compress(ZipOutputStream out, File dir)
			throws IOException {
		for (File file : dir.listFiles()) {
			// Skipping .zip names keeps the archive being written, and any earlier one, out of
			// itself.
			if ((file.getName().endsWith(EXTENSION))) {
				continue;
			}
			byte[] buffer = new byte[8192];
			InputStream in = null;
			try {
				// The entry name is the bare file name, which is what the name regex and
				// Deserializer later see.
				out.putNextEntry(new ZipEntry(file.getName()));
				in = new BufferedInputStream(new FileInputStream(file));
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				if (in != null)
					in.close();
				// The entry is closed even when reading the source file fails, before the
				// exception propagates.
				out.closeEntry();
			}
		}
	}

	/**
	 * Close errors are logged, not thrown; compress closes the stream itself on success.
	 */
	private static void close(ZipOutputStream zos) {
		try {
			zos.close();
		} catch (IOException e) {
			LOGGER.warn(":(", e);
		}
	}

	private static List<ZipEntry> filterFileName(List<String> typeNames,
			Set<Long> nodeIds, List<? extends ZipEntry> zipEntries) {
		List<ZipEntry> zipEntryList = new ArrayList<ZipEntry>();

		for (ZipEntry entry : zipEntries) {
			// The pattern is rebuilt for each entry from the same names; group 1 is the digits
			// before the type name, e.g. "a-42-StartLog" yields 42.
			Pattern pattern = Pattern.compile(
					LogReaderFilenameFilter.getLogReaderFilenameRegex(typeNames),
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(entry.getName());

			while (matcher.find()) {
				if (nodeIds.contains(Long.parseLong(matcher.group(1)))) {
					zipEntryList.add(entry);
				}
			}
		}
		return zipEntryList;
	}

	/**
	 * Lexicographic name order, so paging runs by name, not by log id.
	 */
	private static void sort(List<ZipEntry> zipEntries, boolean descending) {
		if (descending) {
			Collections.sort(zipEntries, new Comparator<ZipEntry>() {
				@Override
				public int compare(ZipEntry o1, ZipEntry o2) {
					return o2.getName().compareTo(o1.getName()); // reversed o1<
																	// >o2
				}
			});
		} else {
			Collections.sort(zipEntries, new Comparator<ZipEntry>() {
				@Override
				public int compare(ZipEntry o1, ZipEntry o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
		}
	}
}
