package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

public class SFTPDeleteAndEmptyParentSubPathMessageHandler extends FileManagementMessageHandler {

	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPDeleteAndEmptyParentSubPathMessageHandler.class));
	
	/**
	 * Defaults to the shared instance; the setter swaps it for this handler.
	 */
	private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();
	
	public void setSftpFileManager(SFTPFileManager sftpFileManager) {
		this.sftpFileManager = sftpFileManager;
	}

	
	@Override
	protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
		logger.debug("Starting sftp delete");
		
		WorkflowPayload payload = message.getPayload();
		Util.validateRequired(message, new String[]{MessageParameters.ROOT_PATH});
		String rootPath = payload.getValue(MessageParameters.ROOT_PATH);
		
		Util.validateRequired(message, new String[]{MessageParameters.SUB_PATH});
		String subPath = payload.getValue(MessageParameters.SUB_PATH);

		// Validate root SFTP path
		if (!rootPath.toLowerCase().startsWith("sftp://")) {
			// subPath is never checked for a scheme or a leading slash.
			throw new FileManagementException("The host and file name must be specified in the SFTP path:"+rootPath);
		}
		
		logger.debug(String.format("Start deleting file %s.",rootPath+ "/"+subPath));
		// No credentials are read from the message or passed here.
		sftpFileManager.sftpDeleteFileOrDirectoryAndEmptySubParent(rootPath,subPath);
		logger.debug(String.format("Finished deleting file %s.",rootPath+ "/"+subPath));
		
	}

	
}
