package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

/**
 * This class acts as the message handler for SFTP uploads.<br><br>
 * 
 * It will validate the required input parameters before doing the upload.<br><br>
 * 
 * Required Parameters:
 *    <ul>
 *       <li><b>SourcePath</b> - the source path of the file or directory to be uploaded</li>
 *       <li><b>DestinationPath</b> - the destination path of the uploaded file or directory. It should start with "sftp://"</li>
 *    </ul>
 */
public class SFTPUploadMessageHandler extends FileManagementMessageHandler
{
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPUploadMessageHandler.class));

	/**
	 * Shared instance from getInstance() unless setSftpFileManager swaps it.
	 */
	private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();

	public void setSftpFileManager(SFTPFileManager sftpFileManager) {
		this.sftpFileManager = sftpFileManager;
	}

	@Override
	protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
		logger.debug("Starting sftp upload");

		WorkflowPayload payload = message.getPayload();

		// Both keys are checked in one call before either value is read.
		Util.validateRequired(message, new String[]{"SourcePath", "DestinationPath"});

		String sourcePath = payload.getValue("SourcePath");
		String destinationPath = payload.getValue("DestinationPath");

		// Check if the host:port and file name is specified in the destination path
		if (!destinationPath.toLowerCase().startsWith("sftp://")) {
			throw new FileManagementException("The host and file name must be specified in the destination SFTP path:" + destinationPath);
		}

		// Logs before and after the call. A start entry with no matching finish entry marks an
		// upload that threw.
		logger.debug(String.format("Starting upload file from %s to %s.", sourcePath, destinationPath));
		sftpFileManager.sftpUploadFileOrDirectory(sourcePath, destinationPath);

		logger.debug(String.format("Finished upload file from %s to %s.", sourcePath, destinationPath));
	}
}
