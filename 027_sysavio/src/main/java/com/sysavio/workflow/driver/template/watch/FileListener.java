package com.sysavio.workflow.driver.template.watch;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.workflow.driver.template.ITemplateReader;
import com.sysavio.workflow.driver.template.internal.Files;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * This class is designed to listen files in a directory. And generate
 * template(deployment) if an xml file is created; other files are rejected.
 */
public class FileListener extends AbstractFileListener {
	private static final Logger LOGGER = Logger.getLogger(FileListener.class);

	@Override
	public void fileCreated(FileInfo fileInfo) {
		final String filePath = fileInfo.getAbsolutePath();
		// The match is case-sensitive, so "a.XML" or a file with no extension is rejected.
		final String fileExtension = FilenameUtils.getExtension(filePath);
		if ("xml".equals(fileExtension)) {
			// The ownership check runs only inside super, so every listener rejects a non-xml file
			// whether or not its cluster member owns it.
			super.fileCreated(fileInfo);
		} else {
			LOGGER.warn("The file type of the template file: '" + fileInfo.getName()
					+ "' is not supported, we only support xml/par type, reject the ingestion.");
			// A false result from reject is only logged. The file stays where it is.
			if (!Files.reject(new File(filePath))) {
				LOGGER.warn("Failed to move unknown Template file " + filePath);
			}
		}

	}

	@Override
	protected ITemplateReader getReader(File file) {
		return new FileReader(file);
	}

}
