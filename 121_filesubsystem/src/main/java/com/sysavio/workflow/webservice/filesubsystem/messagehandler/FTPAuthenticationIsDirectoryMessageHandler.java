package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

public class FTPAuthenticationIsDirectoryMessageHandler extends FileManagementMessageHandler {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(FTPAuthenticationIsDirectoryMessageHandler.class));
	
	protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception
    {
		WorkflowPayload payload = request.getPayload();
		
        Util.validateRequired(request, "Path");
        String path = payload.getValue("Path");
        
        Util.validateRequired(request, "Username");
		String userName =  payload.getValue("Username");
		
		Util.validateRequired(request, "Password");
		String password =  payload.getValue("Password");
		
        if (! path.toLowerCase().startsWith("ftp://"))
        {
            throw new FileManagementException("The host and file name must be specified in the FTP path:" + path);
        }

        logger.debug("Parameters got from payload. Getting user and passwd from config.");
        String host = FTPUtils.getHostFromFtpUrl(path);       
        String destPath = FTPUtils.getFilePathFromFtpUrl(path);
        logger.debug(destPath + " | " + path + " | " + host + " | " + userName);
        logger.debug(String.format("Start checking if directory remote path %s from %s.", destPath, host));
        // The service receives the host-free remote path and the host as separate arguments.
        boolean isDirectory = getService().ftpIsDirectory(destPath, host, userName, password);
        response.putValue("IsDirectory", isDirectory);
        logger.debug(String.format("Finished checking if directory remote path %s from %s.", destPath, host));
    }
}
