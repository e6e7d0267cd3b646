/*
 * Lists the absolute paths of entries in a directory named by the request, optionally narrowed by
 * a regular expression, and returns them in an ack under fileList. send() reads the directory and
 * filter parameters, getFileList() does the listing, and validateParameters() gates only on
 * existence, so a missing directory yields an empty list rather than a nack.
 */
package com.sysavio.workflow.device.utilities;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GetFileListUnderDirectory extends AbstractMessageDispatcher {
	
	protected static final String DIRECTORY = "directory";
	protected static final String FILTER = "filter";
	protected static final String FILELIST = "fileList";
	
	private static final Logger logger = Logger.getLogger(GetFileListUnderDirectory.class);
	
	public GetFileListUnderDirectory(IDispatcherConfiguration conf, IDestination destination) {
		super(conf, destination);
	}
	
	@Override
	protected WorkflowMessage send() throws Exception{
		WorkflowMessage response = createAckResponse();
		String dir = getParameter(DIRECTORY);
		String filter = getParameter(FILTER);
		logger.debug("directory " + dir + ", filter " + filter);
		response.putValue(FILELIST, getFileList(dir, filter));
		return response;
	}

	protected List<String> getFileList(String dir, final String filter) throws IOException {
		List<String> fileList = new ArrayList<String>();
		File directory = new File(dir);
		if (validateParameters(directory)) {
			File[] allFiles;
			// A blank filter means no filtering, so the unfiltered branch also returns
			// subdirectories, while the filtered branch keeps regular files only.
			if (filter != null && !filter.trim().isEmpty()) {//filter requires
				allFiles = directory.listFiles(new FileFilter() {
					
					@Override
					public boolean accept(File file) {
						// String.matches needs the whole name to match: ".*\.xml" accepts a.xml,
						// while "xml" accepts only a file named exactly xml.
						return file.isFile() && file.getName().matches(filter);
					}
				});
			} else {//no filter
				allFiles = directory.listFiles();
			}
			// listFiles returns null when the path is not a directory or cannot be read, which
			// leaves the list empty.
			if (allFiles != null) {
				for (File file : allFiles) {
					fileList.add(file.getAbsolutePath());
					logger.debug("Adding the file to fileList:" + file.getAbsolutePath());
				}
			}
		}
		return fileList;

	}
	
	protected boolean validateParameters(File dir) {
		boolean flag = true;
		if (!dir.exists()) {
			logger.error("The directory " + dir + " is not exist!");
			flag = false;
		}
		return flag;
	}
	
}
