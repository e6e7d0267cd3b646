package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

public class FTPDownloadMessageHandler extends FileManagementMessageHandler {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(FTPDownloadMessageHandler.class));
	
	protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception
    {
        logger.debug("Start downloading");
        WorkflowPayload payload = request.getPayload();
        Util.validateRequired(request, "SourcePath");
        Util.validateRequired(request, "DestinationPath");
        String sourcePath = payload.getValue("SourcePath");
        String destinationPath = payload.getValue("DestinationPath");

        if (! sourcePath.toLowerCase().startsWith("ftp://"))
        {
            throw new FileManagementException("The host and file name must be specified in the source FTP path:" + sourcePath);
        }
        
        logger.debug("Parameters got from payload. Getting user and passwd from config.");
        String host = FTPUtils.getHostFromFtpUrl(sourcePath);
        // The password lookup needs the username, so these two lines must stay in this order.
        String userName = FTPConfigurationManager.getInstance().getUsername(host);
        String password = FTPConfigurationManager.getInstance().getPassword(host, userName);
        String sourceFilePath = FTPUtils.getFilePathFromFtpUrl(sourcePath);
        logger.debug(sourceFilePath + " | " + destinationPath + " | " + host + " | " + userName);
        logger.debug(String.format("Starting download file %s from %s.", destinationPath, host));
        getService().ftpDownloadFileOrDirectory(sourceFilePath, destinationPath, host, userName, password);
        logger.debug(String.format("Finished download file %s from %s.", destinationPath, host));
    }

}
