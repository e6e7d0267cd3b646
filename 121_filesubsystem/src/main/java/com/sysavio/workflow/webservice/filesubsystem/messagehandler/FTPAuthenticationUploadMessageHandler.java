package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

public class FTPAuthenticationUploadMessageHandler extends FileManagementMessageHandler {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(FTPDownloadMessageHandler.class));
	
	protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception
    {  
		logger.debug("Starting upload");
        WorkflowPayload payload = request.getPayload();
        
        Util.validateRequired(request, "SourcePath");        
        String sourcePath = payload.getValue("SourcePath");
        
        Util.validateRequired(request, "DestinationPath");        
        String destinationPath = payload.getValue("DestinationPath");
                
        Util.validateRequired(request, "Username");
		String userName =  payload.getValue("Username");
		
		Util.validateRequired(request, "Password");
		String password =  payload.getValue("Password");
		
        if (! destinationPath.toLowerCase().startsWith("ftp://") && ! destinationPath.toLowerCase().startsWith("sftp://"))
        {
            throw new FileManagementException("The host and file name must be specified in the destination FTP path:" + destinationPath);
        }
        
        String host = FTPUtils.getHostFromFtpUrl(destinationPath);
        String destinationFilePath = FTPUtils.getFilePathFromFtpUrl(destinationPath);
        logger.debug(String.format("Starting upload file %s to %s.", sourcePath, destinationPath));
        // The lowercased copy is tested again to pick the transfer method.
        String lowerCasePath = destinationPath.toLowerCase();
    	if(lowerCasePath.startsWith("ftp://"))
    	{
    		logger.debug(String.format("Starting upload file %s to %s.", sourcePath, destinationPath));
            // The service gets the source unchanged, the remote path without its host, and the
            // host as a separate argument.
            getService().ftpUploadFileOrDirectory(sourcePath, destinationFilePath, host,
                                                  userName, password);
    	}
    	else if(lowerCasePath.startsWith("sftp://"))
    	{
    		// SFTP takes the unsplit destination URL together with the request credentials; the
    		// last two arguments are passed as null.
    		SFTPFileManager.getInstance().sftpUploadFileOrDirectory(sourcePath, destinationPath, 
    				userName, password, null, null);
    	}
    	else
    	{
    		throw new FileManagementException("The host and file name must be specified in the FTP path:" + destinationPath);
    	} 
        logger.debug(String.format("Finished upload file %s to %s.", destinationPath, host));
    }
}
