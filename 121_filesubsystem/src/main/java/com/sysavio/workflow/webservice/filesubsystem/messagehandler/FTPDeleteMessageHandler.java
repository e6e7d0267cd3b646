/*
 * Deletes a remote path using credentials looked up for its host rather than supplied in the
 * request. FTPUtils parses the required Path for the host. FTPConfigurationManager then provides
 * the username for that host and the password for that host and user. The service's deletePath
 * receives the full path, the host and both credentials.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

public class FTPDeleteMessageHandler extends FileManagementMessageHandler{
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(FTPDeleteMessageHandler.class));
	@Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
		
		WorkflowPayload payload = request.getPayload();
		
		Util.validateRequired(request, "Path");
		String path = payload.getValue("Path");
		
		logger.debug("Parameters got from payload. Getting user and passwd from config.");
        String host = FTPUtils.getHostFromFtpUrl(path);
        String userName = FTPConfigurationManager.getInstance().getUsername(host);
        String password = FTPConfigurationManager.getInstance().getPassword(host, userName);
        
        getService().deletePath(path, host, userName, password);
		
	}
}
