package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

public class FTPDeleteAndEmptyParentSubPathMessageHandler extends FileManagementMessageHandler{
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(FTPDeleteAndEmptyParentSubPathMessageHandler.class));
	@Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
		
		WorkflowPayload payload = request.getPayload();	
		
		Util.validateRequired(request, "rootPath");
		String rootPath = payload.getValue("rootPath");
		
		Util.validateRequired(request, "subPath");
		String subPath = payload.getValue("subPath");
		
		logger.debug("Parameters got from payload. Getting user and passwd from config.");
        String host = FTPUtils.getHostFromFtpUrl(rootPath);
        // The username is looked up per host, then the password per host and that username, so
        // both depend on the host parsed from rootPath.
        String userName = FTPConfigurationManager.getInstance().getUsername(host);
        String password = FTPConfigurationManager.getInstance().getPassword(host, userName);
        String destPath = FTPUtils.getFilePathFromFtpUrl(rootPath);
        // The guard avoids building the concatenated strings when debug logging is off.
        if(logger.isDebugEnabled()) {
	        logger.debug(destPath + "/" + subPath + " | " + rootPath + " | " +
	                     host + " | " + userName);
	        logger.debug(String.format("Start deleting file %s from %s.", destPath + "/" + subPath, host));
        }
        try {
        	// The scheme check sits inside the try, so a non-FTP root is also logged as a warning
        	// before it propagates.
        	if(!rootPath.toLowerCase().startsWith("ftp://"))
            {
                throw new FileManagementException("The host and file name must be specified in the FTP path:" + rootPath);
            }
	        getService().ftpDeleteFileOrDirectoryAndEmptySubParent(destPath, subPath, host, userName, password);
	        logger.debug(String.format("Finished deleting file %s from %s.", destPath + "/" + subPath, host));
        } catch(Exception e) {
        	logger.warn(e.getMessage());
        	throw e;
        }
        logger.debug(String.format("Finished deleting file %s from %s.", destPath + "/" + subPath, host));
    }
}
