package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.MessageConvertor;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FileMessageReader {
	private static final Logger LOGGER = Logger.getLogger(FileMessageReader.class);
	public static final String FAIL_TO_PARSE = "Failed to parse the WPCL message.";
	private static final long WRITE_QUIET_TIME = 2000;
	
	/**
	 * handle is not called when there are no files. The return is the count handled, else 0.
	 */
	public long scan(IFileMessageConsumer consumer) {
		List<File> files = scan(consumer.getWorkDir());
		long handeledNumber = 0;
		if (!files.isEmpty())
			handeledNumber = consumer.handle(files);
		return handeledNumber;
	}
	
	/**
	 * Only names ending in .xml. A missing or unreadable dir makes listFiles return null, which
	 * becomes an empty list.
	 */
	public List<File> scan(String workDir) {
		File directory = new File(workDir);
		File[] files = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File f, String name) {
				return name.endsWith(".xml");
			}
		});
		return files == null ? Collections.<File> emptyList() : Arrays.asList(files);
	}
	
	/**
	 * A first parse failure is taken as a file still being written. If a copy succeeds and the file
	 * has gone unmodified for WRITE_QUIET_TIME ms, the file is taken as complete and a second parse
	 * failure is thrown. Otherwise null is returned and the file is read again on a later scan.
	 */
	public WorkflowMessage readMessage(File file) throws MarshalException {
		Document document = null;
		
		try {
			document = getDOM(file);
		} catch (SAXException e) {
			LOGGER.debug("Failed to read file:", e);
		}
		
		//try to make a copy of the message file, if yes and the file is no longer modified, means the file write is done
		if (document == null && this.verifyTheFileReadyToRead(file)) {
			try {
				document = getDOM(file);
			} catch (SAXException e) {
				throw new MarshalException(FAIL_TO_PARSE, e);
			}
			
		}
		return document != null ?
				new MessageConvertor().asWorkflowMessage(document) : null;
	}
	
	/**
	 * An I/O error returns null instead of throwing.
	 */
	private Document getDOM(File file) throws SAXException {
		Document document = null;
		try {
			document = XMLDocumentUtility.loadFile(file);
		} catch (IOException e) {
			//Don't leak the file read exception
			LOGGER.warn("Failed to read the message on " + file.getAbsolutePath(), e);
			document = null;
		}
		return document;
	}
	
	public boolean verifyTheFileReadyToRead(File file) {
		// A file still being written under its final name copies as well, so its last
		// modification must also be WRITE_QUIET_TIME ms old.
		// For example, /tmp/a.xml.1700000000000.tmp. The copy is always deleted.
		String testFilePath = "/tmp/"+file.getName()+"."+System.currentTimeMillis()+".tmp";
		try {
			FileUtils.copyFile(file, new File(testFilePath));
		} catch (IOException e) {
			return false;
		}
		finally {
			FileUtils.deleteQuietly(new File(testFilePath));
		}
		return System.currentTimeMillis() - file.lastModified() >= WRITE_QUIET_TIME;
	}
}
