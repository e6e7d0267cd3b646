/*
 * Writes a tar file from one file, a comma-separated list of files, or a directory tree, streaming
 * each file's bytes into its own entry. archive opens the output stream and allocates the shared
 * copy buffer that handleCsv, addDirectory and addFile then rely on, so those helpers only work
 * inside an archive call. Any failure, including a missing source, surfaces as
 * FileManagementException, and the stream is closed either way.
 */
package com.sysavio.workflow.webservice.filesubsystem.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.tools.tar.n2.TarEntry;
import org.apache.tools.tar.n2.TarOutputStream;

public class TarArchiver {
	
	private static Logger logger = new TitleWoContextLogger(Logger.getLogger(TarArchiver.class));
	
	private int buffersize = 65536;
	private byte [] buf;	
	private File tarFile;
	private TarOutputStream tos;
	private String baseDir;
	
	public TarArchiver(String tarFilePath) {
		this.tarFile = new File(tarFilePath);
	}
	
	public TarArchiver(File tarFile) {		
		this.tarFile = tarFile;
	}
	
	public void archive(String sourceFiles) throws FileManagementException {
		
		try {
			tos = new TarOutputStream(new FileOutputStream(tarFile));
			// long file name mode 2
			tos.setLongFileMode(2);
			buf = new byte[buffersize];
			// Any comma switches to list mode, so a single path that contains a comma is split.
			if (sourceFiles.indexOf(',') != -1) {
				handleCsv(sourceFiles);
			} else {
				File source = new File(sourceFiles);									
				if (!source.exists()) {
					throw new FileManagementException("File or folder "+source+" not found.");
				}
				if (!source.isDirectory()) {
					addFile(source, source.getName());
				} else {
					// baseDir lets addDirectory name entries relative to the chosen directory,
					// without the directory's own name.
					baseDir = source.getPath();
					addDirectory(source);
				}
			}
			
		} catch (Exception ex) {
			throw new FileManagementException(ex);
		} finally {
			if (tos != null) {
				try {
					tos.close();
				} catch (Exception ex) {
					logger.debug(ex);
				}
			}
		}
	}

	/**
	 * Each token is trimmed and added under its bare file name; a directory token aborts the
	 * archive, while a missing file fails when addFile opens it.
	 */
	private void handleCsv(String sourceFiles) throws FileManagementException {
		StringTokenizer st  = new StringTokenizer(sourceFiles,",");						
		while (st.hasMoreTokens()) {
			String filePath = st.nextToken().trim();
			File file = new File(filePath);
			if (file.isDirectory()) {
				throw new FileManagementException(filePath+" is not a file.");
			}
			addFile(file, file.getName());
		}
	}
	
	private void addFile(File file, String nameInArchive) throws FileManagementException {
		try (InputStream is = new FileInputStream(file);
				BufferedInputStream fis = new BufferedInputStream(is)){			
			TarEntry te = new TarEntry(nameInArchive);
			te.setSize(file.length());
			tos.putNextEntry(te);
			int count = 0;
			while ((count =  fis.read(buf, 0, buffersize)) != -1) {
				tos.write(buf, 0, count);
			}
		} catch (Exception ex) {
			throw new FileManagementException("Could not add file "+file.getPath()+" to archive.", ex);
		} finally {
			try {
				// Closing the entry in finally also runs when opening or writing failed, and an
				// error from it is only logged.
				tos.closeEntry();
			} catch (Exception ex) {
				logger.debug(ex);
			}
		}
	}
	
	private void addDirectory(File dir) throws FileManagementException {
		if (!dir.isDirectory()) {
			return;
		}
		File [] flist = dir.listFiles();
		for(File file:flist) {			
			if (file.isDirectory()) {
				addDirectory(file);
			} else {
				String path = file.getPath();
				if (path.startsWith(baseDir)) {
					// The extra character drops the separator: with baseDir /data/in, the file
					// /data/in/sub/a.txt becomes entry sub/a.txt. Empty directories add no entry.
					path = path.substring(baseDir.length()+1);
				}
				addFile(file, path);					
			}
		}
	}
	
}
