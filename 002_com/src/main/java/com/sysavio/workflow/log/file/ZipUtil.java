/*
 * Packs the plain files of a directory into one ZIP archive stored inside that same directory, and
 * reads serialized process logs back out of such an archive. compress(File) opens the output
 * through create, which checks the directory and names the archive via getZipFileName. The private
 * compress then streams each file into its own entry. read walks every entry of an archive, hands
 * each entry's name and stream to a Deserializer, and collects the non-null process logs it
 * returns.
 */
package com.sysavio.workflow.log.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jbpm.logging.log.ProcessLog;

public class ZipUtil {
	public static final String EXTENSION = ".zip";
	private static final Logger logger = Logger.getLogger(ZipUtil.class);
	
	/**
	 * Compresses the files of the directory into the ZIP file
	 * <dir>/<dirName>.zip
	 * @param dir
	 */
	public static void compress(File dir) throws IOException{
		ZipOutputStream os = create(dir);
		try {
			compress(os, dir);
			os.close();
		} finally {
			close(os);
		}
	}

	/**
	 * Reads all process logs from all the serialized objects in the file.
	 * @param zip
	 * @return
	 */
	public static List<ProcessLog> read(File zip) throws IOException{
		// A zero-length file is not a valid ZIP archive, so it is reported as holding no logs
		// instead of being opened.
		if (zip.length() == 0)
			return Collections.emptyList();
		
		List<ProcessLog> list = new ArrayList<ProcessLog>();
		ZipFile zf = new ZipFile(zip);
		try {
			for (ZipEntry entry : Collections.list(zf.entries())){
				InputStream is = zf.getInputStream(entry);
				try {
					ProcessLog processLog = new Deserializer(entry.getName(), is).deserialize();
					if (processLog != null)
						list.add(processLog);
				} finally {
					is.close();
				}
			}
		} finally {
			zf.close();
		}
		
		return list;
	}

	/**
	 * Example: for directory /var/logs/run7 on a Unix system this gives /var/logs/run7/run7.zip,
	 * so the archive sits inside the directory it archives.
	 */
	public static String getZipFileName(File dir){
		return dir.getAbsolutePath() + File.separator + dir.getName() + EXTENSION;
	}
	
	private static ZipOutputStream create(File dir) throws IOException{
		if (!dir.isDirectory()) 
			throw new IllegalArgumentException("Not a directory");
		
		String name = getZipFileName(dir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(name));
		zos.setLevel(Deflater.BEST_COMPRESSION);
		Logger.getLogger(ZipUtil.class).debug("Created zip file " + name);
		return zos;
	}
	
	private static void compress(ZipOutputStream out, File dir) throws IOException{
		// The archive being written already lies in this directory, so the name check keeps it,
		// and any older archive, out of its own contents.
		for (File file : dir.listFiles()) { // skip existing zip files
			if (!file.getName().endsWith(EXTENSION)) {
				byte[] buffer = new byte[8 * 1024];
				InputStream in = null;
				try {
					out.putNextEntry(new ZipEntry(file.getName()));

					in = new BufferedInputStream(new FileInputStream(file));

					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					if (in != null)
						in.close();

					out.closeEntry();
				}
			}
		}
	}
	
	/**
	 * Close failures are only logged; compress closes the stream itself on success.
	 */
	private static void close(ZipOutputStream zos){
		try {
			zos.close();
		} catch (IOException e) {
			logger.warn(":(", e);
		}
	}

}
