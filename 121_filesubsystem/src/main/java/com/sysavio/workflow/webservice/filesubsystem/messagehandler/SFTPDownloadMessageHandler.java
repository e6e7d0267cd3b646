package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

/**
 * This class acts as the message handler for SFTP downloads.<br><br>
 * 
 * It will validate the required input parameters before doing the download.<br><br>
 * 
 * Required Parameters:
 *    <ul>
 *       <li><b>SourcePath</b> - the source path of the file or directory to be downloaded. It should start with "sftp://"</li>
 *       <li><b>DestinationPath</b> - the destination path of the downloaded file or directory</li>
 *    </ul>
 */
public class SFTPDownloadMessageHandler extends FileManagementMessageHandler
{
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPDownloadMessageHandler.class));

	/**
	 * Shared instance from getInstance() unless setSftpFileManager swaps it.
	 */
	private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();

	public void setSftpFileManager(SFTPFileManager sftpFileManager) {
		this.sftpFileManager = sftpFileManager;
	}

	@Override
	protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
		logger.debug("Start sftp downloading");

		WorkflowPayload payload = message.getPayload();

		Util.validateRequired(message, new String[]{"SourcePath"});
		Util.validateRequired(message, new String[]{"DestinationPath"});

		String sourcePath = payload.getValue("SourcePath");
		String destinationPath = payload.getValue("DestinationPath");

		// Check if the host:port and file name is specified in the source path
		if (!sourcePath.toLowerCase().startsWith("sftp://")) {
			throw new FileManagementException("The host and file name must be specified in the source SFTP path:" + sourcePath);
		}

		logger.debug("Parameters got from payload. Getting user and passwd from config.");

		// Logs before and after the call. A start entry with no matching finish entry marks a
		// transfer that threw.
		logger.debug(String.format("Starting sftp download file from %s to %s.", sourcePath, destinationPath));
		sftpFileManager.sftpDownloadFileOrDirectory(sourcePath, destinationPath);

		logger.debug(String.format("Finished sftp download file from %s to %s.", sourcePath, destinationPath));
	}
}
